/*
 * Runs a sentence-ordering word game. Once the platform signature check passes, a background task
 * loads sentences from an Excel asset into a grid indexed by sentence type and difficulty level.
 * The current sentence's words are then scattered over a 7x4 grid of buttons in random slots. Each
 * tapped word button's id is appended to list_result and the sentence text is rebuilt. Previous,
 * next, type, level and clear all end in the clear branch of onClick, which redraws the sentence
 * chosen by type, level and current_index. Submit compares list_result with list_correct slot by
 * slot, colours the answer red from the first mismatch, plays a sound and reveals the answer
 * views.
 */
package com.garsavel.liancichengju;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jht.engine.platsign.PlatSignatureWrapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import jxl.Sheet;
import jxl.Workbook;

public class WrapMainActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "MainActivity";
    /**
     * WORD_ROW * WORD_COL is 28, the length of res_id_word, so every slot index from 0 to 27 names
     * one word button.
     */
    static final int WORD_ROW = 7, WORD_COL = 4;
    Context mContext;
    Button btn_clear, btn_declarative, btn_interrogative, btn_imperative, btn_exclamatory;
    TextView tv_result, tv_result_with_wrong, tv_chinese, tv_english, tv_correct_answer, tv_yours_answer;
    ImageView iv_result;
    RelativeLayout area_word, sentence_area;
    /**
     * ROW is both the number of sheets read and the size of the type dimension of list_data, COL
     * is the number of levels, and show_word draws nothing once current_index reaches
     * COUNT_EACH_TYPE.
     */
    int ROW = 4, COL = 3, COUNT_EACH_TYPE = 30;
    /**
     * Indexed as [type][level]; each map is one sheet row, with key 0 holding the ||-separated
     * words for the buttons, key 1 the ||-separated text for tv_english and key 2 the text for
     * tv_chinese.
     */
    ArrayList<HashMap<Integer, String>>[][] list_data = null;
    float big_font_size = 20.7f, small_font_size = 16.7f;
    /**
     * The position in this array is the slot index returned by getRandomSlot.
     */
    int[] res_id_word = {
            R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6,
            R.id.btn_7, R.id.btn_8, R.id.btn_9, R.id.btn_10, R.id.btn_11, R.id.btn_12, R.id.btn_13,
            R.id.btn_14, R.id.btn_15, R.id.btn_16, R.id.btn_17, R.id.btn_18, R.id.btn_19, R.id.btn_20,
            R.id.btn_21, R.id.btn_22, R.id.btn_23, R.id.btn_24, R.id.btn_25, R.id.btn_26, R.id.btn_27
    };
    HashSet<Integer> current_hasslot;
    boolean[] has_word = new boolean[WORD_ROW * WORD_COL];

    /**
     * onTypeClick deselects every button listed here before selecting the tapped one.
     */
    int[] id_button_type = {
            R.id.btn_declarative, R.id.btn_interrogative, R.id.btn_imperative, R.id.btn_exclamatory
    };
    /**
     * Sheet index in list_data, set from the tapped type button's tag.
     */
    int type = 0;

    int[] id_level_type = {
            R.id.btn_level_easy, R.id.btn_level_normal, R.id.btn_level_hard
    };
    /**
     * Level index in list_data: 0, 1 or 2.
     */
    int level = 0;
    /**
     * View ids of the word buttons in the order the player tapped them; this is the answer that
     * submit checks.
     */
    ArrayList<Integer> list_result = new ArrayList<>();
    /**
     * Position of the shown sentence within list_data[type][level].
     */
    int current_index = 0;
    /**
     * Button ids in the sentence's true word order, so entry i is the button showing the i-th
     * word.
     */
    ArrayList<Integer> list_correct = new ArrayList<>();
    ArrayList<Integer> current_list_random = new ArrayList<>();
    /**
     * Names of raw resources, turned into ids by playSound through getIdentifier.
     */
    String[] sound_correct = {
            "correct_1", "correct_2",
    };
    String[] sound_wrong = {
            "wrong_1",
    };
    /**
     * At most one player exists at a time: playSound and onDestroy stop and release it before
     * dropping it.
     */
    private MediaPlayer player;
    ImageButton ib_back;
    private PlatSignatureWrapper mPlatformSignature;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views and data are set up only inside the verification callback, so nothing loads until
        // start reports the result; on failure a dialog closes the activity.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = this;
        final View decorView = getWindow().getDecorView();
        // Both listeners put the immersive flags back whenever the system bars reappear or focus
        // changes.
        decorView.setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        restoreImmersiveMode();
                    }
                });
        decorView.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        restoreImmersiveMode();
                    }
                });
        //验证授权
        mPlatformSignature = new PlatSignatureWrapper(this);
        mPlatformSignature.start(new PlatSignatureWrapper.OnVerify() {
            @Override
            public void onError(boolean verified) {
                Log.i(TAG,"校验结果："+verified);
                // init_view must run before init_data, because the loading task's onPostExecute
                // calls show_word, which uses the views cached here.
                if(verified){
                    init_view();
                    init_data();
                }else{
                    PlatSignatureWrapper.showDialog(WrapMainActivity.this, "提示", "系统未注册授权，请注册正版软件", "确定", new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            }
        });
    }
    @Override
    protected void onDestroy() {
        // Releases the signature wrapper and any playing sound so neither outlives the activity.
        super.onDestroy();
        if(mPlatformSignature != null) {
            mPlatformSignature.release();
        }
        if (null != player) {
            player.stop();
            player.release();
            player = null;
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        restoreImmersiveModeDelayed();
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        restoreImmersiveModeDelayed();
    }

    private void restoreImmersiveMode() {
        // getFullScreen decides whether the navigation bar is hidden as well; both branches hide
        // the status bar with sticky immersive mode.
        if (mPlatformSignature.getFullScreen()) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY // sticky
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
            );
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Applies the flags at once and again from the main thread queue after the current message has
     * been handled.
     */
    public void restoreImmersiveModeDelayed() {
        restoreImmersiveMode();
        mRestoreImmersiveModeHandler.postDelayed(restoreImmersiveModeRunnable, 0);
    }

    /**
     * Created during field initialisation, so it posts to the thread that builds the activity.
     */
    private Handler mRestoreImmersiveModeHandler = new Handler();

    private Runnable restoreImmersiveModeRunnable = new Runnable() {
        public void run() {
            restoreImmersiveMode();
        }
    };
    void init_view() {
        // The loading image stays up until the loading task's onPostExecute hides it.
        findViewById(R.id.image_loading).setVisibility(View.VISIBLE);
        area_word = findViewById(R.id.area_word);
        tv_result = findViewById(R.id.tv_result);
        tv_result_with_wrong = findViewById(R.id.tv_result_with_wrong);
        iv_result = findViewById(R.id.iv_result);
        tv_english = findViewById(R.id.tv_english);
        tv_chinese = findViewById(R.id.tv_chinese);
        tv_correct_answer = findViewById(R.id.tv_correct_answer);
        tv_yours_answer = findViewById(R.id.tv_yours_answer);
        btn_declarative = findViewById(R.id.btn_declarative);
        btn_interrogative = findViewById(R.id.btn_declarative);

        btn_declarative.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 2000);


        // btn_clear is kept because type, level, previous and next all redraw by calling its
        // click.
        btn_clear = findViewById(R.id.clear);

    }

    public void onTypeClick(View view) {
        // The tag must be a numeric string; a missing or non-numeric tag makes parseInt throw
        // NumberFormatException.
        type = Integer.parseInt((String) view.getTag());
        for (int i = 0; i < id_button_type.length; i++) {
            findViewById(id_button_type[i]).setSelected(false);
        }
        view.setSelected(true);
        // A new type starts from its first sentence, and the clear click redraws it.
        current_index = 0;
        btn_clear.callOnClick();
    }

    public void onLevelClick(View view) {
        // Same flow as onTypeClick: the tag picks the level and the view restarts at the first
        // sentence.
        level = Integer.parseInt((String) view.getTag());
        for (int i = 0; i < id_level_type.length; i++) {
            findViewById(id_level_type[i]).setSelected(false);
        }
        view.setSelected(true);
        current_index = 0;
        btn_clear.callOnClick();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            // Previous and next only move the index; show_word keeps it in range by disabling pre
            // at 0 and next at the last sentence.
            case R.id.pre:
                current_index--;
                btn_clear.callOnClick();
                break;
            case R.id.next:
                current_index++;
                btn_clear.callOnClick();
                break;
            case R.id.clear:
                // Clearing hides all 28 buttons, and show_word then shows only the current
                // sentence's words in freshly drawn random slots.
                list_result.clear();
                set_word_visible(false);
                tv_result.setText(null);
                tv_result_with_wrong.setVisibility(View.GONE);
                tv_result.setVisibility(View.VISIBLE);

                show_word();
                setResultVisible(false, false);
                break;
            case R.id.delete:
                // After a submit the result image is showing, so delete acts as clear and restarts
                // the same sentence.
                if (iv_result.isShown()) {
                    findViewById(R.id.clear).callOnClick();
                } else if (list_result.size() > 0) {
                    // Pops the last tapped id and shows that button again; with taps A, B, C one
                    // delete leaves A, B and makes C tappable again.
                    int id_del = list_result.get(list_result.size() - 1);
                    list_result.remove(list_result.size() - 1);
                    findViewById(id_del).setVisibility(View.VISIBLE);
                    show_sentence();
                }

                break;
            case R.id.submit:
                StringBuilder sb = new StringBuilder();
                boolean isRight = true;
                int start_pos = -1;
                for (int i = 0; i < list_result.size(); i++) {
                    // list_result never grows past list_correct, because only the current
                    // sentence's buttons are visible and each one hides once tapped.
                    if (start_pos == -1 && list_correct.get(i).intValue() != list_result.get(i).intValue()) {
                        isRight = false;
                        start_pos = sb.length();
                    }
                    sb.append(((Button) findViewById(list_result.get(i))).getText());
                    sb.append(" ");
                }
                // An empty answer counts as wrong and shows a not-answered message.
                if (list_result.size() == 0) {
                    isRight = false;
                    tv_result.setText("未作答");
                    tv_result_with_wrong.setText("未做答");
                } else if (!isRight || list_result.size() >= list_correct.size()) {
                    if (start_pos == -1) {
                        start_pos = sb.length();
                    }
                    SpannableString spannableString = new SpannableString(sb);
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FE4040")), start_pos, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    tv_result_with_wrong.setText(spannableString);
                } else {
                    isRight = false;
                    tv_result.setText("未完成");
                    tv_result_with_wrong.setText("未完成");
                }
                tv_result.setVisibility(View.GONE);
                tv_result_with_wrong.setVisibility(View.VISIBLE);
                if (isRight) {
                    // Math.random() is below 1, so the index falls in [0, length); with two sounds
                    // it is 0 or 1.
                    int random = (int) (Math.random() * this.sound_correct.length);
                    playSound(sound_correct[random]);
                } else {
                    int random = (int) (Math.random() * this.sound_wrong.length);
                    playSound(sound_wrong[random]);
                }
                // Hiding every word button stops further taps until the next clear.
                for (int i = 0; i < res_id_word.length; i++) {
                    findViewById(res_id_word[i]).setVisibility(View.INVISIBLE);
                }
                setResultVisible(true, isRight);
                break;
        }
    }

    /**
     * Same steps as the clear branch of onClick, except that it does not swap tv_result and
     * tv_result_with_wrong back.
     */
    void clear() {
        list_result.clear();
        set_word_visible(false);
        tv_result.setText(null);

        show_word();
        setResultVisible(false, false);
    }

    void setResultVisible(boolean isShow, boolean right) {
        // right picks the drawable even when the result is hidden.
        iv_result.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.iv_result).setBackgroundResource(right ? R.drawable.correct : R.drawable.wrong);
        tv_correct_answer.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
        tv_chinese.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
        tv_english.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
        tv_yours_answer.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
    }

    void init_data() {
        // All 4x3 lists exist before the task starts; the task fills these same lists, and they
        // are read only after onPostExecute.
        list_data = new ArrayList[ROW][COL];
        for (int i = 0; i < ROW; i++) {
            for (int j = 0; j < COL; j++) {
                list_data[i][j] = new ArrayList<>();
            }
        }
        new ExcelDataAsyncTask("我爱造句.xls", list_data).execute();
    }

    public void onWordClick(View view) {
        // The button hides after its id is recorded, so each word can be used once per attempt.
        list_result.add(view.getId());
        view.setVisibility(View.INVISIBLE);
        show_sentence();
    }

    /**
     * Rebuilds the answer text from the button labels in tap order, then enables clear and delete
     * only when at least one word is placed.
     */
    void show_sentence() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list_result.size(); i++) {
            sb.append(((Button) findViewById(list_result.get(i))).getText() + " ");
        }
        tv_result.setText(sb);
        if (list_result.size() > 0) {
            findViewById(R.id.clear).setEnabled(true);
            findViewById(R.id.delete).setEnabled(true);
        } else {
            findViewById(R.id.clear).setEnabled(false);
            findViewById(R.id.delete).setEnabled(false);
        }
    }

    void start_new_game() {
        list_data[type][level].get(current_index);
        // Hides all 28 word buttons before show_word places the first sentence.
        for (int i = 0; i < (WORD_ROW * WORD_COL); i++) {
            this.has_word[i] = false;
            findViewById(res_id_word[i]).setVisibility(View.INVISIBLE);
        }
        show_word();
    }

    void set_word_visible(boolean show) {
        for (int i = 0; i < res_id_word.length; i++) {
            findViewById(res_id_word[i]).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    void show_word() {
        // 按照指针指向位置显示文字
        if (current_index >= COUNT_EACH_TYPE) return;
        // Example: with 5 sentences and current_index 4, pre is enabled, next is disabled and the
        // counter reads "5/5".
        if (current_index == 0) {
            findViewById(R.id.pre).setEnabled(false);
            findViewById(R.id.next).setEnabled(true);
        } else if (current_index >= (list_data[type][level].size() - 1)) {
            findViewById(R.id.pre).setEnabled(true);
            findViewById(R.id.next).setEnabled(false);
        } else {
            findViewById(R.id.pre).setEnabled(true);
            findViewById(R.id.next).setEnabled(true);
        }
        ((TextView) findViewById(R.id.tv_number)).setText((current_index + 1) + "/" + (list_data[type][level].size()));
        // A key is absent, so get returns null, when its cell was empty, because getExcelData
        // skips empty cells.
        String word = list_data[type][level].get(current_index).get(0);
        String word_eng = list_data[type][level].get(current_index).get(1);
        String word_chinese = list_data[type][level].get(current_index).get(2);
        if (word != null) {
            // Splits on the literal "||" and strips one leading "[" and one trailing "]" from each
            // piece, so "[I||like||cats]" gives "I", "like", "cats".
            String[] arr_word = word.split("\\|\\|");
            for (int i = 0; i < arr_word.length; i++) {
                if (arr_word[i].startsWith("[")) {
                    arr_word[i] = arr_word[i].substring(1);
                }
                if (arr_word[i].endsWith("]")) {
                    arr_word[i] = arr_word[i].substring(0, arr_word[i].length() - 1);
                }
            }
            // One distinct slot per word; word i goes into slot current_list_random.get(i), and
            // that button's id becomes list_correct entry i.
            current_list_random = getRandomSlot(arr_word.length);
            list_correct.clear();
            for (int i = 0; i < current_list_random.size(); i++) {
                int id_word = res_id_word[current_list_random.get(i)];
                Button btn_word = findViewById(id_word);
                btn_word.setVisibility(View.VISIBLE);
                btn_word.setText(arr_word[i]);
                list_correct.add(btn_word.getId());
            }
            // Nothing has been tapped yet, so clear and delete start disabled.
            findViewById(R.id.clear).setEnabled(false);
            findViewById(R.id.delete).setEnabled(false);
        }
        if (word_eng != null) {
            // Uses the same splitting and bracket stripping, but the pieces are joined with spaces
            // into one line.
            String[] arr_word_eng = word_eng.split("\\|\\|");
            for (int i = 0; i < arr_word_eng.length; i++) {
                if (arr_word_eng[i].startsWith("[")) {
                    arr_word_eng[i] = arr_word_eng[i].substring(1);
                }
                if (arr_word_eng[i].endsWith("]")) {
                    arr_word_eng[i] = arr_word_eng[i].substring(0, arr_word_eng[i].length() - 1);
                }
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < arr_word_eng.length; i++) {
                sb.append(arr_word_eng[i] + " ");
            }
            tv_english.setText(sb);
        }
        tv_chinese.setText(word_chinese);
    }


    /**
     * Rejection sampling: each draw lies in 0..27, the set ignores repeats, and the loop runs
     * until count distinct slots exist, so count must be between 1 and 28 for it to end.
     */
    ArrayList<Integer> getRandomSlot(int count) {
        HashSet<Integer> set_slot = new HashSet<>();
        do {
            int slot = (int) (Math.random() * (WORD_ROW * WORD_COL));
            if (slot >= 0 && slot <= (WORD_ROW * WORD_COL)) {
                set_slot.add(slot);
            }
        } while (set_slot.size() != count);
        ArrayList<Integer> list_slot = new ArrayList<>();
        for (int s : set_slot) {
            list_slot.add(s);
        }
        return list_slot;
    }

    public void getExcelData(String file_path, ArrayList<HashMap<Integer, String>>[][] list_data) {
        // Reads sheets 0 to 3 in order, so a sheet's index becomes its type; column 0 picks the
        // level and columns 1 onward are stored under key j-1.
        AssetManager am = mContext.getAssets();
        Workbook book = null;
        try (InputStream is = am.open(file_path)) {
            book = Workbook.getWorkbook(is);

            for (int k = 0; k < ROW; k++) {
                Sheet sheet = book.getSheet(k);
                int Rows = sheet.getRows();
                for (int i = 0; i < Rows; i++) {
                    int row_level;
                    // A first-column text equal to either of these two strings gives level 1 or 2;
                    // any other text gives level 0.
                    if (sheet.getCell(0, i).getContents().equals("普通")) {
                        row_level = 1;
                    } else if (sheet.getCell(0, i).getContents().equals("困难")) {
                        row_level = 2;
                    } else {
                        row_level = 0;
                    }
                    HashMap<Integer, String> map = new HashMap<>();
                    int Cols = sheet.getColumns();
                    for (int j = 1; j < Cols; j++) {
                        if (sheet.getCell(j, i).getContents() != null && !"".equals(sheet.getCell(j, i).getContents())) {
                            map.put(j - 1, sheet.getCell(j, i).getContents());
                        }
                    }
                    // Rows with no non-empty cells after column 0 are not stored.
                    if (map.size() != 0) {
                        list_data[k][row_level].add(map);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The workbook is closed here, and the asset stream by try-with-resources.
            if (book != null) {
                book.close();
            }
        }
    }

    /**
     * Runs getExcelData off the main thread and returns null; onPostExecute runs on the main
     * thread, selects the buttons matching type 0 and level 0, and starts the game.
     */
    private class ExcelDataAsyncTask extends AsyncTask<String, Void, ArrayList<HashMap<Integer, String>>> {
        String file_name;
        ArrayList<HashMap<Integer, String>>[][] list_data;

        public ExcelDataAsyncTask(String file_name, ArrayList<HashMap<Integer, String>>[][] list_data) {
            this.list_data = list_data;
            this.file_name = file_name;
        }

        @Override
        protected ArrayList<HashMap<Integer, String>> doInBackground(String... strings) {
            getExcelData(file_name, list_data);
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<Integer, String>> strings) {
            super.onPostExecute(strings);
            findViewById(R.id.image_loading).setVisibility(View.GONE);
            findViewById(R.id.btn_declarative).setSelected(true);
            findViewById(R.id.btn_level_easy).setSelected(true);
            start_new_game();
        }
    }

    /**
     * 播放声音文件
     *
     * @param mediapath 音频资源
     */
    void playSound(String mediapath) {
        // getIdentifier returns 0 when no raw resource has that name.
        int resid = mContext.getResources().getIdentifier(mediapath, "raw", mContext.getPackageName());
        // The previous sound is stopped and released first, so a new submit cuts off any sound
        // still playing.
        if (null != player) {
            player.stop();
            player.release();
            player = null;
        }
        try {
            // MediaPlayer.create returns null if creation fails; the exception from the following
            // call is then caught and printed.
            player = MediaPlayer.create(mContext, resid);// 创建新的MediaPlayer
            player.setLooping(false);// 单曲播放
            player.start();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
