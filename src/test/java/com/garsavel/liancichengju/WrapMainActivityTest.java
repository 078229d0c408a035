/*
 * Robolectric tests that drive WrapMainActivity through its sentence-building drill and check what
 * it shows and plays. setUp launches the activity from the package's launch intent, registers the
 * three answer sounds with ShadowMediaPlayer, and records each MediaPlayer the app creates, so
 * lastSound can read the newest one. The licence check's start always answers onError(false), so a
 * launch shows only the refusal dialog. For that reason load calls init_view and init_data itself
 * and then waits for loading to end before a test taps word buttons. The expected words, counts
 * and translations come from the workbook the app reads.
 */
package com.garsavel.liancichengju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WrapMainActivityTest {
    /**
     * Used both to find the launch intent and to build the android.resource URIs of the sounds, so
     * it must equal the application id.
     */
    private static final String PACKAGE = "com.garsavel.liancichengju";
    private ActivityController<WrapMainActivity> controller;
    private WrapMainActivity activity;
    /**
     * Filled by the create listener in creation order; the last entry is the player behind the
     * newest sound.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        for (int id : new int[]{R.raw.correct_1, R.raw.correct_2, R.raw.wrong_1}) {
            // ShadowMediaPlayer throws on setDataSource for a source it has no info for; this
            // gives each sound a 300 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(sound(id), new ShadowMediaPlayer.MediaInfo(300, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(PACKAGE);
        // Fails unless the manifest's launcher entry is WrapMainActivity.
        assertEquals(WrapMainActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs the activity through resume, which starts the licence check and shows the
        // refusal dialog.
        controller = Robolectric.buildActivity(WrapMainActivity.class, launch).setup();
        activity = controller.get();
    }

    /** The licence stand-in refuses, so the tests of the drill start it as the verified branch does. */
    private void load() throws InterruptedException {
        // init_view comes before init_data; the tests only ever call them in this order.
        activity.init_view();
        activity.init_data();
        View loading = activity.findViewById(R.id.image_loading);
        // Sleeps and idles the main looper by turns, up to 500 × 20 ms (about 10 s), so work
        // posted back to the main thread can hide the loading image.
        for (int i = 0; i < 500 && loading.getVisibility() != View.GONE; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Fails the test if loading never finished within the bound.
        assertEquals(View.GONE, loading.getVisibility());
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
    }

    /** Taps the current sentence's words in the given order of their sentence positions. */
    private void tap(int... positions) {
        for (int position : positions) {
            // list_correct maps a word's position in the sentence to the id of the button that
            // shows it, so tap(0, 1, 2) enters the sentence in its right order.
            click(activity.list_correct.get(position));
        }
    }

    private List<String> visibleWords() {
        List<String> words = new ArrayList<>();
        // Keeps button order, not sentence order; a tapped word is no longer VISIBLE, so it drops
        // out of the list.
        for (int id : activity.res_id_word) {
            if (view(id).getVisibility() == View.VISIBLE) {
                words.add(text(id));
            }
        }
        return words;
    }

    private static DataSource sound(int id) {
        return DataSource.toDataSource("android.resource://" + PACKAGE + "/" + id);
    }

    private DataSource lastSound() {
        // Throws if the app has not yet created a player.
        return shadowOf(players.get(players.size() - 1)).getDataSource();
    }

    @Test
    public void launchShowsTheRefusalDialogWhoseButtonFinishes() {
        // The word area is laid out and shown even while the dialog sits over it.
        assertTrue(view(R.id.area_word).isShown());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("提示", shadowOf(dialog).getTitle().toString());
        assertEquals("系统未注册授权，请注册正版软件", shadowOf(dialog).getMessage().toString());
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("确定", ok.getText().toString());
        ok.performClick();
        // Runs the work the click posted, including the button's Runnable that finishes the
        // activity.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadShowsTheFirstEasyDeclarativeSentence() throws InterruptedException {
        load();
        assertTrue(view(R.id.btn_declarative).isSelected());
        assertTrue(view(R.id.btn_level_easy).isSelected());
        assertEquals("1/2", text(R.id.tv_number));
        assertEquals(new HashSet<>(List.of("I", "like", "apples")), new HashSet<>(visibleWords()));
    }

    @Test
    public void tappedWordsBuildTheSentence() throws InterruptedException {
        load();
        // Each tapped word is appended with a trailing space, so taps 1 then 0 give "like I ".
        tap(1, 0);
        assertEquals("like I ", text(R.id.tv_result));
        assertEquals(List.of("apples"), visibleWords());
        assertTrue(view(R.id.clear).isEnabled());
        assertTrue(view(R.id.delete).isEnabled());
    }

    @Test
    public void deleteTakesBackTheLastWordAndClearRestarts() throws InterruptedException {
        load();
        tap(0, 1);
        click(R.id.delete);
        assertEquals("I ", text(R.id.tv_result));
        assertEquals(2, visibleWords().size());
        click(R.id.clear);
        assertEquals("", text(R.id.tv_result));
        assertEquals(3, visibleWords().size());
        assertFalse(view(R.id.delete).isEnabled());

        tap(0);
        click(R.id.submit);
        // Delete after a submit does more than drop the last word: it returns to the editing view
        // and restores all three buttons.
        click(R.id.delete);
        assertFalse(view(R.id.iv_result).isShown());
        assertTrue(view(R.id.tv_result).isShown());
        assertEquals(3, visibleWords().size());
    }

    @Test
    public void submitMarksTheWrongOrderRedAndTheRightOrderCorrect() throws InterruptedException {
        load();
        tap(0, 2, 1);
        click(R.id.submit);
        Spanned answer = (Spanned) ((TextView) view(R.id.tv_result_with_wrong)).getText();
        assertEquals("I apples like ", answer.toString());
        ForegroundColorSpan red = answer.getSpans(0, answer.length(), ForegroundColorSpan.class)[0];
        assertEquals(Color.parseColor("#FE4040"), red.getForegroundColor());
        assertEquals(2, answer.getSpanStart(red));
        assertEquals(R.drawable.wrong, shadowOf(view(R.id.iv_result).getBackground()).getCreatedFromResId());
        assertEquals(sound(R.raw.wrong_1), lastSound());
        assertTrue(view(R.id.tv_english).isShown());

        click(R.id.clear);
        tap(0, 1, 2);
        click(R.id.submit);
        assertEquals(R.drawable.correct, shadowOf(view(R.id.iv_result).getBackground()).getCreatedFromResId());
        // Either of the two correct sounds is accepted, and the player must be started.
        assertTrue(lastSound().equals(sound(R.raw.correct_1)) || lastSound().equals(sound(R.raw.correct_2)));
        assertEquals(State.STARTED, shadowOf(players.get(players.size() - 1)).getState());
        assertEquals("I like apples. ", text(R.id.tv_english));
        assertEquals("我喜欢苹果。", text(R.id.tv_chinese));
        assertTrue(view(R.id.tv_correct_answer).isShown());
        assertTrue(view(R.id.tv_yours_answer).isShown());
    }

    @Test
    public void submitWithoutAllWordsIsUnansweredOrUnfinished() throws InterruptedException {
        load();
        click(R.id.submit);
        assertEquals("未做答", text(R.id.tv_result_with_wrong));
        assertEquals(R.drawable.wrong, shadowOf(view(R.id.iv_result).getBackground()).getCreatedFromResId());

        click(R.id.clear);
        tap(0, 1);
        click(R.id.submit);
        assertEquals("未完成", text(R.id.tv_result_with_wrong));
        assertEquals(sound(R.raw.wrong_1), lastSound());
    }

    @Test
    public void previousAndNextMoveThroughTheList() throws InterruptedException {
        load();
        assertFalse(view(R.id.pre).isEnabled());
        // Each list holds two sentences, so one step reaches 2/2, where next is disabled and pre
        // enabled.
        click(R.id.next);
        assertEquals("2/2", text(R.id.tv_number));
        assertEquals(4, visibleWords().size());
        assertTrue(view(R.id.pre).isEnabled());
        assertFalse(view(R.id.next).isEnabled());
        click(R.id.pre);
        assertEquals("1/2", text(R.id.tv_number));
        assertTrue(view(R.id.next).isEnabled());
    }

    @Test
    public void typeAndLevelSelectTheirListFromTheStart() throws InterruptedException {
        load();
        click(R.id.next);
        // Picking a type resets the position to 1/2, even from 2/2.
        click(R.id.btn_interrogative);
        assertTrue(view(R.id.btn_interrogative).isSelected());
        assertFalse(view(R.id.btn_declarative).isSelected());
        assertEquals("1/2", text(R.id.tv_number));
        assertEquals(new HashSet<>(List.of("What", "is", "your", "name")), new HashSet<>(visibleWords()));

        // The level changes while the interrogative type stays, and the position resets again; the
        // first hard question has seven words.
        click(R.id.btn_level_hard);
        assertTrue(view(R.id.btn_level_hard).isSelected());
        assertFalse(view(R.id.btn_level_easy).isSelected());
        assertEquals("1/2", text(R.id.tv_number));
        assertEquals(7, visibleWords().size());
    }

    @Test
    public void closingReleasesThePlayerAndTheLicenceDialog() throws InterruptedException {
        load();
        tap(0, 1, 2);
        click(R.id.submit);
        // Destroying the activity must release the last player (state END) and dismiss the licence
        // dialog over it.
        controller.pause().stop().destroy();
        assertEquals(State.END, shadowOf(players.get(players.size() - 1)).getState());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void workbookLevelsMapToTheirListsAndAMissingFileLeavesThemEmpty() {
        // One list for each of 4 types × 3 levels; the generic array creation is unchecked.
        ArrayList<HashMap<Integer, String>>[][] lists = new ArrayList[4][3];
        ArrayList<HashMap<Integer, String>>[][] missing = new ArrayList[4][3];
        for (int k = 0; k < 4; k++) {
            for (int level = 0; level < 3; level++) {
                lists[k][level] = new ArrayList<>();
                missing[k][level] = new ArrayList<>();
            }
        }
        activity.getExcelData("我爱造句.xls", lists);
        // A missing workbook must leave every list empty rather than throw.
        activity.getExcelData("missing.xls", missing);
        for (int k = 0; k < 4; k++) {
            for (int level = 0; level < 3; level++) {
                assertEquals(2, lists[k][level].size());
                assertTrue(missing[k][level].isEmpty());
            }
        }
        // Key 0 of a row holds its words in brackets joined by "||"; key 2 holds the Chinese
        // sentence.
        assertEquals("[We]||[go]||[to]||[school]||[by]||[bus]", lists[0][1].get(0).get(0));
        assertEquals("开始下雨时孩子们正在踢足球。", lists[0][2].get(0).get(2));
    }

    @Test
    public void randomSlotsAreDistinctWordButtons() {
        HashSet<Integer> slots = new HashSet<>(activity.getRandomSlot(WrapMainActivity.WORD_ROW * WrapMainActivity.WORD_COL));
        // 28 distinct values, each within 0 to 27, means the result is a permutation of every
        // word-button slot.
        assertEquals(28, slots.size());
        for (int slot : slots) {
            assertTrue(slot >= 0 && slot < 28);
        }
    }
}
