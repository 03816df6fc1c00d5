/*
 * Runs a timed tile game on a 4x4 grid of StateBox views. Each level opens with a countdown of
 * text messages and then a round: one random tile is opened at a time, and the player must touch
 * it before the time runs out. Touching the opened tile scores 100 and opens another. Touching any
 * other tile ends the game, and so does running out of time. Clearing all 16 tiles adds a bonus
 * and starts the next level. A main-thread Handler drives the per-frame countdown loop, and the
 * stopped flag gates touches and that loop. When the game ends, the score and level are posted and
 * a dialog with exit buttons is shown.
 */
package gr.dalmebex.huaweinewyear17.pages;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import gr.dalmebex.huaweinewyear17.R;
import gr.dalmebex.huaweinewyear17.activities.MainActivity;
import gr.dalmebex.huaweinewyear17.utils.AppUtils;
import gr.dalmebex.huaweinewyear17.structures.ApplicationClass;
import gr.dalmebex.huaweinewyear17.structures.MessageDialog;
import gr.dalmebex.huaweinewyear17.structures.StateBox;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class GamePage extends LinearLayout {
    /**
     * Running total across every level of the game, reset only in setupViews; it is both submitted
     * and shown in the end-of-game texts.
     */
    private long score = 0;
    /**
     * Static, so it is shared by every GamePage. removeCallbacksAndMessages(null) on it drops the
     * countdown loop, but not the runnables posted through levelTextView.postDelayed, which go
     * through the view's own queue.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Wall-clock milliseconds from System.currentTimeMillis; start and end bound the current
     * round.
     */
    private long roundStartTime = 0;
    private long roundEndTime = 0;
    /**
     * Milliseconds left in the round: set by startLevel, refreshed by the countdown loop, and read
     * for the win bonus and the wrong-tile score.
     */
    private long timeLeft = 0;
    /**
     * Static array of 16 tiles that each new GamePage overwrites in setupViews, so it holds the
     * boxes of the most recent page.
     */
    private static final StateBox[] tiles = new StateBox[16];
    private LinearLayout gridLayout;
    private TextView scoreView;
    private TextView levelView;
    private TextView timeView;
    private TextView levelTextView;
    private TextView scoreAddView;
    private int level = 0;
    /**
     * True outside an active round; while set, touches are ignored and the countdown loop stops
     * re-posting itself.
     */
    private boolean stopped = false;
    /**
     * Makes the red low-time warning fire once per round.
     */
    private boolean timeWarned = false;

    public GamePage(Context context) {
        super(context);
        setupViews();
    }

    /**
     * Shows one countdown step in place of the grid, with the size taken from a dimension
     * resource. Only the last step passes start=true, and it schedules startRound 300 ms later.
     */
    private void showMessage(int fontSizeDim, String text, boolean start, int soundId) {
        try {
            gridLayout.setVisibility(View.GONE);
            updateLabels();
            levelTextView.setVisibility(View.VISIBLE);
            levelTextView.setTextSize(getResources().getDimension(fontSizeDim));
            levelTextView.setText(Html.fromHtml(text));
            levelView.setText(getContext().getString(R.string.page_game_level).replace("#LEVEL#", String.valueOf(level)));
            if (start) {
                levelTextView.postDelayed(this::startRound, 300);
            }
            AppUtils.playSound(soundId);
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Adds to the total and animates the added amount as a popup; callers pass 100 per tile, the
     * win bonus, or the elapsed milliseconds on a wrong touch.
     */
    private void addScore(long amount) {
        try {
            score += amount;
            scoreView.setText(String.valueOf(score));
            scoreAddView.setText(String.valueOf(amount));
            scoreAddView.setVisibility(View.VISIBLE);
            scoreAddView.setAlpha(1f);
            scoreAddView.setScaleX(1f);
            scoreAddView.setScaleY(1f);
            updateLabels();
            // Uses the animator's default duration; each frame is handled in updateScoreAnimation.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            valueAnimator.addUpdateListener(this::updateScoreAnimation);
            valueAnimator.start();
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * The animated value goes from 0 to 1 and serves as both opacity and growth, so the popup
     * fades in while growing. At 0.5, alpha is 0.5 and scale is 1+3.5*0.5 = 2.75; the view is
     * hidden once the value reaches 0.97.
     */
    private void updateScoreAnimation(ValueAnimator animation) {
        try {
            float alpha = (float)animation.getAnimatedValue();
            float scale = (float)(1+3.5*alpha);
            scoreAddView.setAlpha(alpha);
            scoreAddView.setScaleX(scale);
            scoreAddView.setScaleY(scale);
            if (alpha >= 0.97f) {
                scoreAddView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Opens one tile picked at random from those not yet cleared, and does nothing on an empty
     * list. A touched tile is removed before the next call, so a round has one open tile at a
     * time.
     */
    private static void hintRandomTile(ArrayList<StateBox> activeTiles) {
        try {
            if (activeTiles.size() <= 0) return;
            StateBox tile = null;
            if (activeTiles.size() > 1) {
                Random random = new Random();
                // For n > 1 the index comes from nextInt(n), giving 0..n-1; a single remaining
                // tile is taken directly.
                tile = activeTiles.get(random.nextInt(activeTiles.size()));
            } else {
                tile = activeTiles.get(0);
            }
            tile.open();
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * messageInfo holds title, message, negative label and positive label; events holds the
     * negative and positive actions in that order.
     */
    private void showDialog(String[] messageInfo, Runnable[] events) {
        try {
            ((MainActivity)getContext()).beginShowPage();
            try {
                if (levelTextView != null && levelTextView.getAlpha() > 0) {
                    // Fades out any leftover end-of-game text over 5 s while the dialog is up.
                    levelTextView.animate().setDuration(5000).alpha(0f).start();
                }
            } catch (Exception ee) {
                AppUtils.logError(ee);
            }
            MessageDialog dialog = null;
            // A null title means submitScore caught no exception, so the success dialog is shown
            // instead.
            if (messageInfo[0] != null) {
                dialog = new MessageDialog(getContext(), messageInfo[0], messageInfo[1])
                        .withNegativeButton(messageInfo[2], events[0])
                        .withPositiveButton(messageInfo[3], events[1])
                        .withCancelable(false);
            } else {
                dialog = new MessageDialog(getContext(), getContext().getString(R.string.page_game_success_title), getContext().getString(R.string.page_game_success_message))
                        .withNegativeButton(null, null)
                        .withPositiveButton(getContext().getString(R.string.answer_close), GamePage::exitAfterSuccess)
                        .withCancelable(false);
            }
            dialog.display();
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Acts only on ACTION_DOWN while a round is running, and always returns true so the touch is
     * consumed.
     */
    private boolean onTileTouched(ArrayList<StateBox> activeTiles, Runnable hiliteRandom, View v, MotionEvent e) {
        try {
            if (!stopped) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    StateBox box = (StateBox)v;
                    // Only the currently opened tile counts; a closed tile or one already marked
                    // SUCCESS goes to onWrongTile.
                    if (box.state == StateBox.BoxState.OPENED) {
                        box.setState(StateBox.BoxState.SUCCESS);
                        addScore(100);
                        // Removing the tile here keeps hintRandomTile from picking it again and
                        // makes an empty list mean every tile was cleared.
                        activeTiles.remove(box);
                        if (activeTiles.size() > 0) {
                            AppUtils.playSound(R.raw.fx_open);
                            hiliteRandom.run();
                        } else {
                            onWin();
                        }
                    } else {
                        onWrongTile();
                    }
                }
            }
        } catch (Exception me) {
            AppUtils.logError(me);
        }
        return true;
    }

    /**
     * Inflates the layout unless page_base is already present, builds the grid, and then starts
     * level 1.
     */
    private void setupViews() {
        try {
            score = 0;
            timeLeft = 0;
            if (findViewById(R.id.page_base) == null) {
                addView(LayoutInflater.from(getContext()).inflate(R.layout.page_game, this, false));
            }
            gridLayout = findViewById(R.id.page_game_grid);
            scoreView = findViewById(R.id.page_game_score);
            scoreAddView = findViewById(R.id.page_game_score_add);
            levelView = findViewById(R.id.page_game_level);
            timeView = findViewById(R.id.page_game_time);
            levelTextView = findViewById(R.id.page_game_level_text);
            LinearLayout rowLayout = null;
            int padding = AppUtils.dpToPx(2);
            for (int i = 0; i < tiles.length; i++) {
                // A new row starts at indexes 0, 4, 8 and 12, giving 4 rows of 4.
                if (i % 4 == 0) {
                    rowLayout = new LinearLayout(getContext());
                    rowLayout.setOrientation(HORIZONTAL);
                    gridLayout.addView(rowLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
                StateBox box = new StateBox(getContext());
                // Zero width with weight 1 makes the four boxes in a row share its width equally,
                // each with 2 dp margins.
                rowLayout.addView(box, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT));
                LinearLayout.LayoutParams lp = (LayoutParams)box.getLayoutParams();
                lp.weight = 1f;
                lp.leftMargin = padding;
                lp.topMargin = padding;
                lp.rightMargin = padding;
                lp.bottomMargin = padding;
                box.setLayoutParams(lp);
                tiles[i] = box;
            }
            ((MainActivity)getContext()).resetPageMargins();
            startLevel();
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    private void updateLabels() {
        try {
            scoreView.setText(String.valueOf(score));
            // The long division happens before Math.ceil, so 18000 ms shows 18 and 4500 ms shows
            // 4.
            timeView.setText(String.valueOf((int)Math.ceil(timeLeft / 1000)));
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    private void startLevel() {
        // Stops any running round and clears pending handler work before the countdown starts.
        stopped = true;
        handler.removeCallbacksAndMessages(null);
        // level starts at 0, so the first call plays level 1.
        level++;
        // Level 1 gets 20000 ms and each further level 2000 ms less: level 2 is 18000, and level 10
        // and every level after it get 2000.
        timeLeft = Math.max(2000, 20000 - (level - 1) * 2000);
        timeWarned = false;
        try {
            // Countdown steps: text, delay, sound, text size
            Object[][] messages = new Object[][] {
                    new Object[] {
                            getContext().getString(R.string.page_game_get_ready)
                                    .replace("#LEVEL#", String.valueOf(level))
                                    .replace("#TIME#", String.valueOf((int)(timeLeft / 1000))),
                            0L,
                            R.raw.fx_level_start,
                            R.dimen.text_size_medium_large
                    },
                    new Object[] {
                            "<big><font color=\"#ffd0d0\">3</font></big>",
                            4000L,
                            R.raw.fx_timer,
                            R.dimen.text_size_giga,
                    },
                    new Object[] {
                            "<big><font color=\"#fc7e7e\">2</font></big>",
                            5000L,
                            R.raw.fx_timer,
                            R.dimen.text_size_giga_terra,
                    },
                    new Object[] {
                            "<big><font color=\"#ff3a3a\">1</font></big>",
                            6000L,
                            R.raw.fx_timer,
                            R.dimen.text_size_terra,
                    },
                    new Object[] {
                            getContext().getString(R.string.page_game_get_go),
                            7000L,
                            R.raw.fx_go,
                            R.dimen.text_size_terra,
                    }
            };
            for (int i = 0; i < messages.length; i++) {
                String text = (String)messages[i][0];
                long time = (long)messages[i][1];
                int sound = (int)messages[i][2];
                int textSize = (int)messages[i][3];
                boolean start = (i == messages.length-1);
                // The steps are posted at 0, 4000, 5000, 6000 and 7000 ms, so startRound runs
                // about 7300 ms after this call.
                levelTextView.postDelayed(() -> showMessage(textSize, text, start, sound), time);
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Keeps stopped true while the tiles are reset, so no touch is handled until the round is
     * fully set up.
     */
    private void startRound() {
        stopped = true;
        try {
            int iconResId = 0;
            // Picks the tile icon by level modulo 6: level 1 uses icon 1, level 6 uses icon 0, and
            // level 7 uses icon 1 again.
            switch (level % 6) {
                case 0:
                    iconResId = R.drawable.grid_icon_0;
                    break;
                case 1:
                    iconResId = R.drawable.grid_icon_1;
                    break;
                case 2:
                    iconResId = R.drawable.grid_icon_2;
                    break;
                case 3:
                    iconResId = R.drawable.grid_icon_3;
                    break;
                case 4:
                    iconResId = R.drawable.grid_icon_4;
                    break;
                case 5:
                    iconResId = R.drawable.grid_icon_5;
                    break;
            }
            // A fresh list per round; the touch listeners and the hint runnable all close over
            // this same list, so clearing a tile is seen by both.
            final ArrayList<StateBox> activeTiles = new ArrayList<>();
            final Runnable hiliteRandom = () -> hintRandomTile(activeTiles);
            for (StateBox box: tiles) {
                box.close();
                box.setImageResId(iconResId);
                // Replaces the previous round's listener, so old lists no longer receive touches.
                box.setOnTouchListener((v, e) -> onTileTouched(activeTiles, hiliteRandom, v, e));
                activeTiles.add(box);
            }
            handler.removeCallbacksAndMessages(null);
            levelTextView.setVisibility(View.GONE);
            levelTextView.setTextSize(getResources().getDimension(R.dimen.text_size_medium_large));
            gridLayout.setVisibility(View.VISIBLE);
            timeView.setTextColor(Color.WHITE);
            gridLayout.setBackgroundColor(Color.parseColor("#AAFFFFFF"));
            roundStartTime = System.currentTimeMillis();
            roundEndTime = roundStartTime + timeLeft;
            stopped = false;
            timeWarned = false;
            // A loop that re-posts itself with no delay, so it runs on each pass of the main
            // thread. Clearing the queue at the top of each run keeps only one copy alive.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        handler.removeCallbacksAndMessages(null);
                        if (stopped) {
                            return;
                        }
                        // Recomputed from the fixed end time each pass, so the countdown does not
                        // drift with how often the loop runs.
                        timeLeft = roundEndTime - System.currentTimeMillis();
                        if (timeLeft < 0) {
                            timeLeft = 0;
                        }
                        // Adding 1000 before the division rounds up to whole seconds: 4500 ms
                        // gives 5 and 999 ms gives 1, and only exactly 0 shows 0.
                        timeView.setText(timeLeft == 0 ? "0" : String.valueOf((int)Math.ceil((timeLeft + 1000) / 1000)));
                        if (timeLeft <= 0) {
                            onTimeUp();
                        } else {
                            // The first pass at or below 5000 ms turns the timer and grid red and
                            // plays the warning sound.
                            if (timeLeft <= 5000 && !timeWarned) {
                                timeWarned = true;
                                timeView.setTextColor(Color.RED);
                                gridLayout.setBackgroundColor(Color.parseColor("#44FF0000"));
                                AppUtils.playSound(R.raw.fx_red_time);
                            }
                            if (!stopped) {
                                handler.post(this);
                            }
                        }
                    } catch (Exception e) {
                        AppUtils.logError(e);
                    }
                }
            });
            // Opens the first tile once the loop is posted.
            hiliteRandom.run();
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Runs when the last tile is cleared.
     */
    private void onWin() {
        stopped = true;
        try {
            handler.removeCallbacksAndMessages(null);
            gridLayout.setVisibility(View.GONE);
            // The bonus is 20000 plus the milliseconds left as last computed by the loop: with
            // 6400 ms left, 26400 is added.
            addScore(20000+timeLeft);
            levelTextView.setText(Html.fromHtml(getResources().getString(R.string.page_game_well_done)));
            levelTextView.setVisibility(View.VISIBLE);
            // Posted through the view rather than the handler, so the clear above does not cancel
            // the move to the next level.
            levelTextView.postDelayed(this::nextLevel, 5000);
            AppUtils.playSound(R.raw.fx_win);
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Adds no score; the message shows the final total and the game ends.
     */
    private void onTimeUp() {
        stopped = true;
        try {
            handler.removeCallbacksAndMessages(null);
            gridLayout.setVisibility(View.GONE);
            levelTextView.setText(Html.fromHtml(getResources().getString(R.string.page_game_time_up).replace("#SCORE#", String.valueOf(score))));
            levelTextView.setVisibility(View.VISIBLE);
            AppUtils.playSound(R.raw.fx_timeup);
            endGame();
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    private void onWrongTile() {
        stopped = true;
        try {
            handler.removeCallbacksAndMessages(null);
            // Scores the milliseconds played, taken from the last loop update: with a 20000 ms
            // round and 12500 ms left, 7500 is added.
            addScore(roundEndTime - timeLeft - roundStartTime);
            gridLayout.setVisibility(View.GONE);
            levelTextView.setText(Html.fromHtml(getResources().getString(R.string.page_game_wrong_box).replace("#SCORE#", String.valueOf(score))));
            levelTextView.setVisibility(View.VISIBLE);
            AppUtils.playSound(R.raw.fx_lose);
            endGame();
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Stops the round, then hands submitScore to AppUtils.runInBackground; the retry button also
     * re-enters the flow here.
     */
    private void endGame() {
        stopped = true;
        try {
            handler.removeCallbacksAndMessages(null);
            gridLayout.setVisibility(View.GONE);
            AppUtils.runInBackground(this::submitScore);
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Any exception from posting or processing picks the dialog content. With no exception,
     * messageInfo stays all null and showDialog shows success.
     */
    private void submitScore() {
        AppUtils.showLoading();
        Runnable[] events = new Runnable[2];
        String[] messageInfo = new String[4];
        try {
            Map<String, String> postParams = new HashMap<>();
            postParams.put("scope", "score");
            postParams.put("score", String.valueOf(score));
            postParams.put("level", String.valueOf(level));
            AppUtils.processResponse(AppUtils.postScore(postParams));
        } catch (Exception e) {
            AppUtils.logError(e);
            // A timeout gives a choice: close exits, retry resubmits.
            if (e instanceof SocketTimeoutException) {
                messageInfo[0] = getContext().getString(R.string.error_connection_failed);
                messageInfo[1] = getContext().getString(R.string.error_internet_down);
                messageInfo[2] = getContext().getString(R.string.answer_close);
                messageInfo[3] = getContext().getString(R.string.answer_retry);
                events[0] = GamePage::exitAfterTimeout;
                events[1] = this::resubmitScore;
            } else if (e.getCause() != null && e.getCause().equals(AppUtils.CONTEST_ERROR)) {
                messageInfo[0] = getContext().getString(R.string.error_contest_message);
                messageInfo[1] = e.getMessage();
                messageInfo[2] = null;
                messageInfo[3] = getContext().getString(R.string.answer_close);
                events[0] = null;
                events[1] = GamePage::exitAfterContestError;
            } else {
                messageInfo[0] = getContext().getString(R.string.error_connection_failed);
                messageInfo[1] = getContext().getString(R.string.error_unknown);
                messageInfo[2] = null;
                messageInfo[3] = getContext().getString(R.string.answer_close);
                events[0] = null;
                events[1] = GamePage::exitAfterError;
            }
        }
        // Waits 5 s so the end-of-game message stays readable before the dialog appears.
        levelTextView.postDelayed(() -> showDialog(messageInfo, events), 5000);
    }

    /**
     * The retry path, which repeats the whole endGame step, including posting the score again.
     */
    private void resubmitScore() {
        endGame();
    }

    /**
     * Called 5 s after a win; startLevel increments the level and shortens the time budget.
     */
    private void nextLevel() {
        startLevel();
    }

    /**
     * Each dialog outcome has its own method, but all four exit the app the same way.
     */
    private static void exitAfterTimeout() {
        ApplicationClass.exitApp();
    }

    private static void exitAfterSuccess() {
        ApplicationClass.exitApp();
    }

    private static void exitAfterError() {
        ApplicationClass.exitApp();
    }

    private static void exitAfterContestError() {
        ApplicationClass.exitApp();
    }

}
