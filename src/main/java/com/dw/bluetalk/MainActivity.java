/*
 * Builds the app's entry screen in code and routes from it to chat rooms, the Bluetooth offline
 * screen, profile editing, server settings and self-update. buildUi creates the views once and
 * keeps key ones in fields, so refreshProfileCard, refreshRecentButton and the dialogs can rewrite
 * them later from Prefs. Prefs is the shared state behind every flow: nickname, avatar, servers,
 * theme, pending shares and update settings. Update checks run from onCreate, from onResume and
 * from a main-looper Handler loop that onResume starts and onPause stops. An APK still waiting for
 * install permission is parked in fields and picked up on the next onResume.
 */
package com.dw.bluetalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
    /**
     * Release-note lines shown in the settings dialog, and joined with a newline by
     * showUpdateNotes.
     */
    private static final String NOTES_NOW = "v1.0.8 — Cloudflare 기본 서버 · 블루투스 파일 전송 · 갤러리에서 바로 공유 보내기";
    private static final String NOTES_PREV = "v1.0.6 — 다크 모드 · 블루투스 오프라인 대화(인터넷 없이)";
    /**
     * Request code onActivityResult uses to recognise the profile photo picker; results with any
     * other code are ignored.
     */
    private static final int REQ_PHOTO = 4201;

    /**
     * Assigned first in onCreate, because every builder, refresh and flow below reads from it.
     */
    private Prefs prefs;
    /**
     * Built from prefs, so it must be created after prefs and before buildUi, whose
     * refreshProfileCard asks it for a preview bitmap.
     */
    private AvatarStore avatars;

    // entry screen state
    private EditText roomInput, passInput, nickInput;
    private CheckBox savePass;
    private ImageView profilePhoto;
    /**
     * Refreshed from prefs by refreshProfileCard and refreshRecentButton; both return early while
     * these are still null.
     */
    private TextView profileName, profileSub, recentButton;
    /**
     * Open profile dialog, kept so onActivityResult can close it and reopen it with the new photo.
     * Only that dialog's own dismiss listener clears it, and only when the field still points at
     * it.
     */
    private AlertDialog profileDialog;
    /**
     * Preview image of the open profile dialog; set and cleared together with profileDialog.
     */
    private ImageView profileDialogPreview;

    // update state
    private boolean autoCheckedThisRun;
    /**
     * Highest update code already announced in this instance, passed to AutoUpdatePlan.announce. A
     * manual check raises it with max, so a later automatic check does not prompt again for the
     * same code.
     */
    private int updateAnnouncedCode;
    /**
     * Running download, used by the cancel button; the done callback sets it back to null.
     */
    private UpdateDownloader.Task dlTask;
    private File pendingInstall;          // apk waiting for install permission
    private DownloadStore.Saved pendingSaved; // where the downloaded file lives
    /**
     * Last update offered; the browser buttons in the install-failure dialog read this field
     * rather than taking a parameter.
     */
    private AppUpdate lastUpdate;
    /**
     * Bound to the main looper, so the periodic checks and the delayed install run on the UI
     * thread.
     */
    private final Handler updateHandler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself after each run using the interval stored at that moment, so a new interval
     * applies from the next cycle. A gap of zero or less ends the chain. schedulePeriodic removes
     * any pending copy before posting, which leaves a single chain queued.
     */
    private final Runnable periodicCheck = new Runnable() {
        @Override public void run() { autoCheckUpdate(); long gap = AutoUpdatePlan.gapMs(prefs.updateInterval()); if (gap > 0) updateHandler.postDelayed(this, gap); }
    };

    /**
     * Order matters here: prefs first, then theme, then the avatar store, then views. Share and
     * update handling come last, because they toast and open dialogs against the finished screen.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = new Prefs(this);
        // Ui.applyTheme runs before buildUi reads the Ui colour constants. setTheme must also come
        // before any view is created, or the platform theme would not apply to them.
        Ui.applyTheme(prefs.dark());
        setTheme(prefs.dark() ? R.style.AppTheme_Dark : R.style.AppTheme);
        avatars = new AvatarStore(this, prefs);
        buildUi();
        // A share that launched the activity is processed here; a share arriving while it is
        // already running comes through onNewIntent instead.
        handleShare(getIntent());
        autoCheckUpdate();
    }

    /**
     * setIntent makes later getIntent calls return the newer intent; it then goes down the same
     * share path as a launch.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); handleShare(intent); }

    // Share-to-app: other apps can send files here (ACTION_SEND); they are copied to the cache and queued for a room.
    @SuppressWarnings("deprecation")
    private void handleShare(Intent intent) {
        // Only ACTION_SEND and ACTION_SEND_MULTIPLE get past the next check; any other intent,
        // including an ordinary launch, returns without change.
        if (intent == null) return;
        String action = intent.getAction();
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return;
        // URIs come from clip data items, or else the intent data, plus EXTRA_STREAM as a single
        // Uri or a list. The contains checks stop duplicates, so a file exposed both as clip data
        // and as EXTRA_STREAM is copied once.
        List<Uri> uris = new ArrayList<Uri>();
        if (intent.getClipData() != null) {
            for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                Uri u = intent.getClipData().getItemAt(i).getUri();
                if (u != null) uris.add(u);
            }
        } else if (intent.getData() != null) {
            uris.add(intent.getData());
        }
        // Bundle.get is deprecated, hence the suppression. It reads the extra untyped, so both the
        // single-Uri and list forms can be tested with instanceof.
        Object extra = intent.getExtras() == null ? null : intent.getExtras().get(Intent.EXTRA_STREAM);
        if (extra instanceof Uri && !uris.contains(extra)) uris.add((Uri) extra);
        if (extra instanceof ArrayList) {
            for (Object o : (ArrayList<?>) extra) {
                if (o instanceof Uri && !uris.contains(o)) uris.add((Uri) o);
            }
        }
        // With nothing readable the intent keeps its action; clearing it only after URIs were
        // found marks the share as consumed.
        if (uris.isEmpty()) return;
        intent.setAction(null); // consume so it isn't handled again
        toast("공유한 파일을 받는 중…");
        // Copying content URIs can block on I/O, so it runs on a named worker thread. The
        // collected paths come back to the UI thread through runOnUiThread.
        new Thread(new Runnable() { public void run() {
            final List<String> paths = new ArrayList<String>();
            for (Uri u : uris) {
                String name = Down.displayName(MainActivity.this, u);
                // A null or blank display name falls back to "file", so copyToCache always gets a
                // usable name.
                if (name == null || name.trim().length() == 0) name = "file";
                File c = Down.copyToCache(MainActivity.this, u, name);
                // A copy that returns null is dropped; afterShare reports an error only when every
                // copy failed.
                if (c != null) paths.add(c.getAbsolutePath());
            }
            runOnUiThread(new Runnable() { public void run() { afterShare(paths); } });
        }}, "dwbt-share").start();
    }

    private void afterShare(List<String> paths) {
        // An empty list means no file could be read; the user gets a toast and nothing is queued.
        if (paths.isEmpty()) { toast("공유한 파일을 읽지 못했습니다."); return; }
        // Queue the files; forward them to the first saved room that has a password,
        // otherwise they are sent once a room is entered.
        prefs.addPendingShare(paths);
        // The paths are queued in prefs before any room is chosen, so they are not lost if no room
        // qualifies. The first recent room with a saved password gets them at once; otherwise they
        // wait for the next room the user enters.
        List<RoomStore.Room> recent = RoomPrefs.load(this);
        for (RoomStore.Room r : recent) {
            if (!r.hasPass()) continue;
            emitShareToRoom(r);
            return;
        }
        toast(paths.size() + "개를 받았습니다. 방에 들어가면 바로 보냅니다.\n"
                + "인터넷 없이 보내려면 [블루투스 오프라인]에서 기기를 붙여 주세요.");
    }

    private void emitShareToRoom(RoomStore.Room r) {
        Intent it = new Intent(this, ChatActivity.class);
        it.putExtra("server", prefs.server());
        it.putExtra("room", r.id);
        it.putExtra("pass", r.pass);
        // A recent room saved without a nickname falls back to the current profile nickname.
        it.putExtra("nick", r.nick.length() > 0 ? r.nick : prefs.nick());
        // Marks this launch as a share hand-off. The file paths themselves travel through prefs,
        // not through the intent.
        it.putExtra("share", true);
        startActivity(it);
        toast("최근 방으로 공유한 파일을 보냅니다: " + r.id);
    }

    private void buildUi() {
        // fillViewport stretches the content to at least the screen height when the form is
        // shorter than the screen.
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Ui.BG);
        sv.setFillViewport(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 14));
        // ScrollView extends FrameLayout, so its child takes FrameLayout params: full width,
        // natural height.
        sv.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // header
        LinearLayout header = Ui.row(this);
        LinearLayout brand = Ui.col(this);
        brand.addView(Ui.text(this, "dW_Bluetalk", 22f, Ui.TEXT, true));
        brand.addView(Ui.text(this, "방 이름과 비밀번호만으로 들어가는 대화방", 12f, Ui.TEXT_SUB, false));
        // Zero width with weight 1 makes the title block take the leftover width, which pushes the
        // two round buttons to the right edge.
        header.addView(brand, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // dark mode toggle in the header
        TextView darkToggle = Ui.text(this, prefs.dark() ? "☀" : "🌙", 19f, Ui.BLUE, false);
        darkToggle.setGravity(Gravity.CENTER);
        darkToggle.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        darkToggle.setContentDescription(prefs.dark() ? "밝은 화면으로" : "다크 모드로");
        darkToggle.setBackground(Ui.roundStroke(Ui.CARD, Ui.LINE, 22f, this, 0.9f));
        // The icon above shows the mode a tap switches to; toggleDark recreates the activity, so
        // this view is rebuilt with the other icon.
        darkToggle.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { toggleDark(); } });
        LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44));
        dl.setMargins(0, 0, Ui.dp(this, 6), 0);
        header.addView(darkToggle, dl);
        TextView gear = Ui.text(this, "⚙", 22f, Ui.BLUE, false);
        gear.setGravity(Gravity.CENTER);
        gear.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        gear.setContentDescription("설정");
        gear.setBackground(Ui.roundStroke(Ui.CARD, Ui.LINE, 22f, this, 0.9f));
        gear.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showSettings(); } });
        header.addView(gear);
        root.addView(header);
        root.addView(Ui.space(this, 8));

        // my profile card (photo or colour, + nickname). Tapping opens a profile dialog.
        LinearLayout profileCard = card(root);
        LinearLayout profileRow = Ui.row(this);
        profilePhoto = new ImageView(this);
        LinearLayout.LayoutParams pLp = new LinearLayout.LayoutParams(Ui.dp(this, 46), Ui.dp(this, 46));
        pLp.setMargins(0, 0, Ui.dp(this, 10), 0);
        profilePhoto.setLayoutParams(pLp);
        profilePhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
        profilePhoto.setContentDescription("내 프로필 사진 바꾸기");
        // The photo and the "change" chip open the same profile dialog.
        profilePhoto.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showProfileDialog(); } });
        profileRow.addView(profilePhoto);
        LinearLayout profText = Ui.col(this);
        profileName = Ui.text(this, "", 15f, Ui.TEXT, true);
        profText.addView(profileName);
        profileSub = Ui.text(this, "", 11f, Ui.TEXT_SUB, false);
        profText.addView(profileSub);
        profileRow.addView(profText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView change = small("바꾸기");
        change.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showProfileDialog(); } });
        profileRow.addView(change);
        profileCard.addView(profileRow);
        root.addView(Ui.space(this, 8));

        // recent rooms entry — tap to open the recent list
        LinearLayout recentCard = cardBox();
        // Text is left empty here; refreshRecentButton at the end of buildUi fills in the room
        // count.
        recentButton = Ui.text(this, "", 14f, Ui.TEXT, true);
        LinearLayout recentRow = Ui.row(this);
        recentRow.addView(recentButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        recentRow.addView(Ui.text(this, "›", 20f, Ui.TEXT_SUB, false));
        recentRow.setPadding(Ui.dp(this, 2), Ui.dp(this, 4), Ui.dp(this, 2), Ui.dp(this, 4));
        recentRow.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showRecentRooms(); } });
        recentCard.addView(recentRow);
        root.addView(recentCard);
        root.addView(Ui.space(this, 8));

        // Bluetooth offline entry
        LinearLayout btCard = cardBox();
        LinearLayout btRow = Ui.row(this);
        TextView btIcon = Ui.text(this, "📶", 18f, Ui.MINT, false);
        btIcon.setPadding(0, 0, Ui.dp(this, 8), 0);
        btRow.addView(btIcon);
        LinearLayout btText = Ui.col(this);
        btText.addView(Ui.text(this, "블루투스 오프라인", 14f, Ui.TEXT, true));
        TextView btd = Ui.text(this, "인터넷 없이, 페어링한 기기끼리(약 10m) 글 대화", 11f, Ui.TEXT_SUB, false);
        btd.setPadding(0, Ui.dp(this, 1), 0, 0);
        btText.addView(btd);
        btRow.addView(btText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        btRow.addView(Ui.text(this, "열기 ›", 12f, Ui.MINT, true));
        btRow.setPadding(Ui.dp(this, 2), Ui.dp(this, 4), Ui.dp(this, 2), Ui.dp(this, 4));
        btRow.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openBluetooth(); } });
        btCard.addView(btRow);
        root.addView(btCard);
        root.addView(Ui.space(this, 8));

        // room card
        LinearLayout card = card(root);
        card.addView(label("방 이름"));
        // Hints come from JoinPlan, which join also uses to normalise and validate the same
        // fields.
        roomInput = field(JoinPlan.ROOM_HINT, InputType.TYPE_CLASS_TEXT);
        card.addView(roomInput);
        card.addView(Ui.space(this, 8));
        card.addView(label("비밀번호"));
        // The password variation only masks input when it is combined with TYPE_CLASS_TEXT, hence
        // the OR.
        passInput = field(JoinPlan.PASS_HINT, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        card.addView(passInput);
        TextView rule = Ui.text(this, "· " + JoinPlan.HINT, 11f, Ui.BLUE, true);
        rule.setLineSpacing(Ui.dp(this, 2), 1f);
        rule.setPadding(Ui.dp(this, 2), Ui.dp(this, 6), 0, 0);
        card.addView(rule);
        card.addView(Ui.space(this, 8));
        card.addView(label("내 닉네임"));
        nickInput = field("대화방에서 보일 이름", InputType.TYPE_CLASS_TEXT);
        // Prefilled from prefs. The focus listener below writes the nickname back and refreshes
        // the profile card only when the field loses focus, not on every keystroke.
        nickInput.setText(prefs.nick());
        // keep profile card in sync when nickname is edited here
        nickInput.setOnFocusChangeListener(new View.OnFocusChangeListener() { public void onFocusChange(View v, boolean has) { if (!has) { prefs.setNick(nickInput.getText().toString()); refreshProfileCard(); } } });
        card.addView(nickInput);
        card.addView(Ui.space(this, 6));
        savePass = new CheckBox(this);
        savePass.setText("이 기기에 비밀번호 저장 (다음에 한 번에 들어가기)");
        savePass.setTextSize(12);
        savePass.setTextColor(Ui.TEXT_SUB);
        // Starts from the stored choice; join writes the box's state back to prefs on every
        // successful entry.
        savePass.setChecked(prefs.savePass());
        card.addView(savePass);
        card.addView(Ui.space(this, 8));
        Button join = primary("대화방 들어가기");
        join.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { join(); } });
        card.addView(join);
        card.addView(Ui.space(this, 8));
        TextView info = Ui.text(this, "· 같은 방 이름·비밀번호면 같은 방입니다. 처음 쓰는 방은 새로 만들어집니다.\n"
                + "· 전화번호·회원가입은 없습니다.", 11f, Ui.TEXT_SUB, false);
        info.setLineSpacing(Ui.dp(this, 2), 1f);
        card.addView(info);

        root.addView(Ui.space(this, 8));

        // about card
        LinearLayout about = cardBox();
        about.addView(Ui.text(this, "앱 정보", 13f, Ui.TEXT, true));
        TextView verLine = Ui.text(this, "dW_Bluetalk v1.0.8 · 제작자 초록별", 12f, Ui.TEXT_SUB, false);
        verLine.setPadding(0, Ui.dp(this, 2), 0, Ui.dp(this, 6));
        about.addView(verLine);
        LinearLayout aboutRow = Ui.row(this);
        TextView check = small("업데이트 확인");
        check.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { checkUpdate(true); } });
        TextView notes = small("업데이트 내역");
        notes.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showUpdateNotes(); } });
        aboutRow.addView(check);
        aboutRow.addView(Ui.spaceWidth(this, 8));
        aboutRow.addView(notes);
        about.addView(aboutRow);
        root.addView(about);

        // The refreshes run after every view field is assigned, since both return early while
        // those fields are null.
        setContentView(sv);
        refreshProfileCard();
        refreshRecentButton();
    }

    /**
     * Adds a new card box to parent and returns it, so callers can fill it in place.
     */
    private LinearLayout card(LinearLayout parent) {
        LinearLayout c = cardBox();
        parent.addView(c);
        return c;
    }

    /**
     * Rounded, slightly raised column with fixed padding, used for every card on the screen.
     */
    private LinearLayout cardBox() {
        LinearLayout c = Ui.col(this);
        c.setBackground(Ui.round(Ui.CARD, 16, this));
        c.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        // Full width and natural height are set on the view itself, so a plain addView without
        // params keeps this shape.
        c.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        c.setElevation(Ui.dp(this, 1));
        return c;
    }

    /**
     * Small bold caption above each form field.
     */
    private TextView label(String s) {
        TextView t = Ui.text(this, s, 12f, Ui.TEXT_SUB, true);
        t.setPadding(Ui.dp(this, 2), 0, 0, Ui.dp(this, 4));
        return t;
    }

    /**
     * Shared field style. Single-line mode keeps the room, password and server inputs on one line.
     */
    private EditText field(String hint, int inputType) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setTextSize(15);
        e.setTextColor(Ui.TEXT);
        e.setHintTextColor(Ui.HINT);
        e.setInputType(inputType);
        e.setSingleLine(true);
        e.setBackground(Ui.roundStroke(Ui.FIELD, Ui.LINE, 12, this, 0.8f));
        e.setPadding(Ui.dp(this, 14), Ui.dp(this, 9), Ui.dp(this, 14), Ui.dp(this, 9));
        return e;
    }

    /**
     * Filled blue button used for the main join action.
     */
    private Button primary(String s) {
        Button b = new Button(this);
        b.setText(s);
        b.setTextSize(16);
        b.setTextColor(0xFFFFFFFF);
        b.setAllCaps(false);
        b.setBackground(Ui.round(Ui.BLUE, 14, this));
        b.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 12));
        // A null state-list animator turns off the default press elevation animation, so the flat
        // rounded background stays as drawn.
        b.setStateListAnimator(null);
        return b;
    }

    /**
     * Outlined blue chip used for the secondary actions.
     */
    private TextView small(String s) {
        TextView t = Ui.text(this, s, 12f, Ui.BLUE, true);
        t.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        t.setBackground(Ui.roundStroke(Ui.FIELD, Ui.LINE, 10, this, 0.8f));
        return t;
    }

    // ---------------- profile ----------------

    private void refreshProfileCard() {
        if (profilePhoto == null) return;
        profilePhoto.setImageBitmap(avatars.myPreview(Ui.dp(this, 54)));
        String nick = prefs.nick();
        profileName.setText(nick.length() > 0 ? nick : "이름 없음");
        // The photo text appears only in photo mode with a non-empty stored path; otherwise the
        // colour index is shown one-based, so a stored 0 reads as colour 1.
        profileSub.setText(prefs.usesPhoto() && prefs.avatarPath().length() > 0
                ? "프로필 사진 · 방에 들어가면 함께 보입니다"
                : "기본 배경색 " + (prefs.avatarColor() + 1) + "번 · 사진으로도 바꿀 수 있어요");
    }

    // The recent-room entry button shows how many rooms are saved.
    private void refreshRecentButton() {
        if (recentButton == null) return;
        List<RoomStore.Room> rooms = RoomPrefs.load(this);
        // A count is shown when rooms are saved, for example "(3개)" for three rooms, and "(없음)"
        // when the list is empty.
        recentButton.setText(rooms.isEmpty() ? "최근 방  (없음)" : "최근 방  (" + rooms.size() + "개)");
    }

    private void showProfileDialog() {
        // content
        final int pv = Ui.dp(this, 92);
        LinearLayout body = Ui.col(this);
        body.setPadding(Ui.dp(this, 18), Ui.dp(this, 4), Ui.dp(this, 18), Ui.dp(this, 2));
        final ImageView big = new ImageView(this);
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(pv, pv);
        bl.gravity = Gravity.CENTER_HORIZONTAL;
        big.setLayoutParams(bl);
        big.setScaleType(ImageView.ScaleType.CENTER_CROP);
        big.setImageBitmap(avatars.myPreview(pv));
        big.setContentDescription("내 프로필 사진 바꾸기");
        body.addView(big);

        // a labelled button inside the dialog for picking a photo
        TextView photoBtn = Ui.text(this, "갤러리에서 사진 고르기", 13f, Ui.BLUE, true);
        photoBtn.setGravity(Gravity.CENTER);
        photoBtn.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 10));
        photoBtn.setContentDescription("갤러리에서 프로필 사진 고르기");
        body.addView(photoBtn);
        TextView or = Ui.text(this, "또는 기본 배경색", 12f, Ui.TEXT_SUB, false);
        or.setPadding(0, Ui.dp(this, 2), 0, Ui.dp(this, 4));
        body.addView(or);

        // colour swatches in two rows of four
        final View[] dots = new View[Profile.COLORS.length];
        final TextView[] cnames = new TextView[Profile.COLORS.length];
        for (int row = 0; row < 2; row++) {
            LinearLayout lr = Ui.row(this);
            lr.setGravity(Gravity.CENTER);
            for (int col = 0; col < 4; col++) {
                // Swatches are numbered left to right, then top to bottom; for example row 1,
                // column 2 gives index 6, which is labelled colour 7.
                final int idx = row * 4 + col;
                LinearLayout cell = Ui.col(this);
                cell.setGravity(Gravity.CENTER_HORIZONTAL);
                cell.setPadding(0, Ui.dp(this, 3), 0, Ui.dp(this, 4));
                final View dot = new View(this);
                int s = Ui.dp(this, 30);
                LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(s, s);
                dotLp.gravity = Gravity.CENTER_HORIZONTAL;
                dot.setLayoutParams(dotLp);
                dot.setContentDescription("기본 " + (idx + 1) + "번 색");
                TextView cname = Ui.text(this, "기본 " + (idx + 1), 10f, Ui.TEXT_SUB, false);
                cname.setGravity(Gravity.CENTER);
                cname.setPadding(0, Ui.dp(this, 4), 0, 0);
                dots[idx] = dot;
                cnames[idx] = cname;
                // One listener serves the dot, its cell and its label, so a tap anywhere in the
                // cell picks that colour.
                final View.OnClickListener pick = new View.OnClickListener() { public void onClick(View v) {
                    chooseProfileColor(idx, big, pv, dots, cnames);
                }};
                dot.setOnClickListener(pick);
                cell.setOnClickListener(pick);
                cname.setOnClickListener(pick);
                cell.addView(dot);
                cell.addView(cname);
                lr.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            body.addView(lr);
        }
        // In photo mode -1 is passed, which matches no index, so no swatch is highlighted.
        paintProfileColors(dots, cnames, prefs.usesPhoto() ? -1 : prefs.avatarColor());

        // nickname editor inside the dialog
        body.addView(Ui.space(this, 10));
        body.addView(Ui.text(this, "대화방에서 보일 이름", 12f, Ui.TEXT_SUB, true));
        final EditText dn = field("내 닉네임", InputType.TYPE_CLASS_TEXT);
        dn.setText(prefs.nick());
        body.addView(dn);

        ScrollView sv = new ScrollView(this);
        sv.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The save button gets a null listener and is wired again in onShow, because the dialog
        // button exists only after the dialog is shown.
        final AlertDialog dlg = new AlertDialog.Builder(this).setTitle("내 프로필").setView(sv)
                .setPositiveButton("저장", null)  // wired in setOnShowListener
                .setNegativeButton("닫기", null)
                .create();
        // Kept in fields so a photo result arriving later can reach this dialog and its preview.
        profileDialog = dlg;
        profileDialogPreview = big;
        View.OnClickListener pp = new View.OnClickListener() { public void onClick(View v) { pickProfilePhoto(); } };
        photoBtn.setOnClickListener(pp);
        big.setOnClickListener(pp);
        // A listener set directly on the button replaces the dialog's own handler, so the dialog
        // closes only through the dismiss call below.
        dlg.setOnShowListener(new DialogInterface.OnShowListener() { public void onShow(DialogInterface d) {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The nickname is saved first, then read back from prefs into the main form,
                    // so both fields show the stored value.
                    prefs.setNick(dn.getText().toString());
                    nickInput.setText(prefs.nick());
                    refreshProfileCard();
                    dlg.dismiss();
                    toast("프로필을 저장했습니다.");
                }
            });
        }});
        // When a photo result reopens the dialog, the old dialog's dismiss callback can arrive
        // after the new dialog is stored. The identity check stops it from clearing the new
        // reference.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() { public void onDismiss(DialogInterface d) {
            if (profileDialog == dlg) { profileDialog = null; profileDialogPreview = null; }
        }});
        dlg.show();
    }

    /**
     * Switches the profile to colour mode, redraws the dialog preview and swatches, and updates
     * the main screen card.
     */
    private void chooseProfileColor(int index, ImageView preview, int previewPx,
                                    View[] dots, TextView[] labels) {
        // Writing the mode first means avatars.myPreview below renders the colour avatar, not a
        // previously saved photo.
        prefs.setAvatarMode("color");
        prefs.setAvatarColor(index);
        prefs.setAvatarId("", prefs.server(), "");
        // The preview can be null; the main card is refreshed either way.
        if (preview != null) preview.setImageBitmap(avatars.myPreview(previewPx));
        paintProfileColors(dots, labels, index);
        refreshProfileCard();
    }

    /**
     * Builds a fresh oval for each swatch on every call, so an earlier selection ring never
     * remains. Only the index equal to selected gets a ring and a bold label.
     */
    private void paintProfileColors(View[] dots, TextView[] labels, int selected) {
        if (dots == null) return;
        for (int i = 0; i < dots.length; i++) {
            GradientDrawable g = new GradientDrawable();
            g.setShape(GradientDrawable.OVAL);
            g.setColor(Profile.COLORS[i]);
            if (i == selected) {
                // The ring is at least one pixel wide, so it still shows when 2.5 dp rounds down
                // to zero.
                g.setStroke(Math.max(1, Ui.dp(this, 2.5f)), Ui.TEXT);
            }
            if (dots[i] != null) dots[i].setBackground(g);
            if (labels != null && labels[i] != null) {
                labels[i].setTextColor(i == selected ? Ui.TEXT : Ui.TEXT_SUB);
                labels[i].setTypeface(i == selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            }
        }
    }

    /**
     * Both attempts use REQ_PHOTO, so onActivityResult handles the image the same way whichever
     * picker supplied it.
     */
    private void pickProfilePhoto() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        try {
            startActivityForResult(Intent.createChooser(i, "프로필 사진 고르기"), REQ_PHOTO);
            return;
        } catch (Exception ignored) {}

        // Reached only if starting the document picker threw; GET_CONTENT is tried instead, and a
        // toast follows if that fails too.
        Intent fallback = new Intent(Intent.ACTION_GET_CONTENT);
        fallback.addCategory(Intent.CATEGORY_OPENABLE);
        fallback.setType("image/*");
        try {
            startActivityForResult(Intent.createChooser(fallback, "프로필 사진 고르기"), REQ_PHOTO);
        } catch (Exception e) {
            toast("사진을 고를 수 있는 앱을 찾지 못했습니다.");
        }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Wrong request, a cancelled pick, or a result without a Uri all return silently.
        if (req != REQ_PHOTO || res != RESULT_OK || data == null || data.getData() == null) return;
        // savePhoto returns an id string; an empty string means the photo could not be stored and
        // the profile stays as it was.
        String fid = avatars.savePhoto(data.getData());
        if (fid.length() == 0) {
            toast("사진을 저장하지 못했습니다. 다른 사진으로 해 보세요.");
            return;
        }

        refreshProfileCard();
        // reopen the profile dialog so its preview shows the new photo
        if (profileDialog != null && profileDialog.isShowing()) {
            profileDialog.dismiss();
            showProfileDialog();
        }
        toast("프로필 사진을 넣었습니다. 방에 들어가면 함께 보입니다.");
    }

    // Recent-room list. Tapping a room fills the join form (or enters directly
    // when its password was saved); a long press removes it from the list.
    private void showRecentRooms() {
        // The list is read once when the dialog opens; a forget or clear is confirmed in a
        // separate dialog and updates only the count on the main screen.
        final List<RoomStore.Room> rooms = RoomPrefs.load(this);
        LinearLayout body = Ui.col(this);
        body.setPadding(Ui.dp(this, 8), Ui.dp(this, 4), Ui.dp(this, 8), Ui.dp(this, 4));
        if (rooms.isEmpty()) {
            TextView empty = Ui.text(this, "아직 들어간 방이 없습니다.\n방 이름·비밀번호로 들어가면 여기에 쌓입니다.",
                    13f, Ui.TEXT_SUB, false);
            empty.setPadding(Ui.dp(this, 16), Ui.dp(this, 24), Ui.dp(this, 16), Ui.dp(this, 24));
            empty.setGravity(Gravity.CENTER);
            body.addView(empty);
        } else {
            ScrollView sv = new ScrollView(this);
            LinearLayout list = Ui.col(this);
            for (int i = 0; i < rooms.size(); i++) {
                final RoomStore.Room r = rooms.get(i);
                LinearLayout row = Ui.row(this);
                row.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
                LinearLayout meta = Ui.col(this);
                meta.addView(Ui.text(this, r.id, 15f, Ui.TEXT, true));
                String sub = r.nick + (r.hasPass() ? " · 비밀번호 저장됨" : " · 비밀번호 직접 입력");
                meta.addView(Ui.text(this, sub, 11f, Ui.TEXT_SUB, false));
                row.addView(meta, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                TextView go = Ui.text(this, r.hasPass() ? "바로 들어가기 ›" : "채우기 ›", 11f, Ui.MINT, true);
                row.addView(go);
                row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { fillFrom(r); } });
                row.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) { askForget(r); return true; }
                });
                list.addView(row);
                // Dividers go only between rows, so none follows the last room.
                if (i < rooms.size() - 1) {
                    list.addView(Ui.hline(this, Ui.LINE));
                }
            }
            sv.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Each row is given 84 dp, counting at most five rows, and the result is capped at 420
            // dp. For example, 3 rooms give 252 dp; 8 rooms give 420 dp and scroll.
            body.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.min(Ui.dp(this, 420), Ui.dp(this, 84) * Math.min(rooms.size(), 5))));
        }
        // The neutral button only opens clearRooms' confirmation; this dialog closes either way.
        new AlertDialog.Builder(this).setTitle("최근 방").setView(body)
                .setPositiveButton("닫기", null)
                .setNeutralButton("모두 지우기", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { clearRooms(); }
                }).show();
    }

    /**
     * Asks before removing one room from the recent list; the message says the room itself stays
     * on the server.
     */
    private void askForget(final RoomStore.Room r) {
        new AlertDialog.Builder(this).setTitle("최근 방에서 지우기")
                .setMessage(r.id + " 을(를) 최근 목록에서 지울까요?\n대화방 자체는 그대로 남습니다.")
                .setPositiveButton("지우기", new DialogInterface.OnClickListener() {
                    // Forgets by room id, then updates the count on the main screen.
                    public void onClick(DialogInterface d, int w) { RoomPrefs.forget(MainActivity.this, r.id); refreshRecentButton(); }
                })
                .setNegativeButton("취소", null).show();
    }

    /**
     * Clearing needs a confirmation, because saved passwords go along with the list.
     */
    private void clearRooms() {
        new AlertDialog.Builder(this).setTitle("최근 방 모두 지우기")
                .setMessage("기기에 저장된 최근 방 목록과 비밀번호를 지웁니다.\n대화방은 서버에 그대로 있습니다.")
                .setPositiveButton("지우기", new DialogInterface.OnClickListener() {
                    // Saving an empty list replaces the stored rooms and their passwords.
                    public void onClick(DialogInterface d, int w) { RoomPrefs.save(MainActivity.this, new ArrayList<RoomStore.Room>()); refreshRecentButton(); }
                })
                .setNegativeButton("취소", null).show();
    }

    // Load a saved room into the join form; enter directly when its password was saved.
    private void fillFrom(RoomStore.Room r) {
        // The room name is always copied in. The nickname is replaced only when the saved one is
        // non-empty, and the password field is emptied when none was saved.
        roomInput.setText(r.id);
        if (r.nick != null && r.nick.length() > 0) nickInput.setText(r.nick);
        passInput.setText(r.hasPass() ? r.pass : "");
        // Direct entry needs both a saved password and a saved nickname. join(true) also lets in
        // saved rooms whose name or password is shorter than the current minimum.
        if (r.hasPass() && r.nick != null && r.nick.length() > 0) {
            join(true);
        } else {
            // Focus goes to the field the message asks for.
            (r.hasPass() ? nickInput : passInput).requestFocus();
            toast(r.hasPass() ? "닉네임을 적고 들어가 주세요." : "비밀번호를 적고 들어가 주세요.");
        }
    }

    // ---------------- settings ----------------

    private void showSettings() {
        // Settings are built fresh on each opening, so every label reads the current prefs values.
        ScrollView sv = new ScrollView(this);
        LinearLayout body = Ui.col(this);
        body.setPadding(Ui.dp(this, 18), Ui.dp(this, 8), Ui.dp(this, 18), Ui.dp(this, 8));

        // dark mode toggle
        LinearLayout themeRow = Ui.row(this);
        LinearLayout themeText = Ui.col(this);
        themeText.addView(Ui.text(this, "다크 모드", 13f, Ui.TEXT, true));
        TextView td = Ui.text(this, prefs.dark() ? "어두운 화면을 쓰는 중입니다. 눌러서 밝게 바꿉니다." : "눈이 편한 어두운 화면으로 바꿉니다.", 11f, Ui.TEXT_SUB, false);
        td.setPadding(0, Ui.dp(this, 2), 0, 0);
        themeText.addView(td);
        themeRow.addView(themeText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        final TextView themePick = Ui.text(this, prefs.dark() ? "켜짐" : "꺼짐", 12f, Ui.BLUE, true);
        themePick.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
        themePick.setBackground(Ui.roundStroke(Ui.FIELD, Ui.LINE, 10, this, 0.8f));
        themeRow.addView(themePick);
        themeRow.setPadding(0, 0, 0, Ui.dp(this, 6));
        body.addView(themeRow);
        // The whole row and the on/off chip both toggle; toggleDark recreates the activity.
        View.OnClickListener doToggle = new View.OnClickListener() { public void onClick(View v) { toggleDark(); } };
        themeRow.setOnClickListener(doToggle);
        themePick.setOnClickListener(doToggle);
        body.addView(Ui.space(this, 12));
        body.addView(Ui.hline(this, Ui.LINE));
        body.addView(Ui.space(this, 12));

        body.addView(Ui.text(this, "서버 목록", 13f, Ui.TEXT, true));
        TextView sd = Ui.text(this, "Cloudflare(기본) · Render(백업) 중에서 고르세요. 다른 서버는 [서버 추가]로 주소를 넣으면 목록에 남습니다.", 11f, Ui.TEXT_SUB, false);
        sd.setPadding(0, Ui.dp(this, 2), 0, Ui.dp(this, 6));
        body.addView(sd);
        // This label is handed to the pick, add and delete flows, so each of them can rewrite it
        // with serverLabel after a change.
        final TextView serverValue = Ui.text(this, serverLabel(), 12f, Ui.TEXT, true);
        serverValue.setPadding(Ui.dp(this, 10), Ui.dp(this, 9), Ui.dp(this, 10), Ui.dp(this, 9));
        serverValue.setBackground(Ui.roundStroke(Ui.FIELD, Ui.LINE, 10, this, 0.8f));
        body.addView(serverValue);
        LinearLayout serverRow = Ui.row(this);
        TextView pick = small("서버 고르기");
        TextView add = small("서버 추가");
        TextView check = small("서버 확인");
        serverRow.addView(pick);
        serverRow.addView(Ui.spaceWidth(this, 8));
        serverRow.addView(add);
        serverRow.addView(Ui.spaceWidth(this, 8));
        serverRow.addView(check);
        body.addView(serverRow);
        pick.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pickServer(serverValue); } });
        add.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { addServer(serverValue); } });
        // The server is read from prefs at click time, so the check follows a selection made
        // earlier in this dialog.
        check.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { checkServer(prefs.server()); } });
        serverValue.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pickServer(serverValue); } });

        body.addView(Ui.space(this, 16));
        body.addView(Ui.hline(this, Ui.LINE));
        body.addView(Ui.space(this, 14));

        body.addView(Ui.text(this, "구글 드라이브 (500MB가 넘는 파일)", 13f, Ui.TEXT, true));
        // Passed to connectDrive, so the state line updates when sign-in finishes.
        final TextView driveState = Ui.text(this, driveStateText(), 11f, Ui.TEXT_SUB, false);
        driveState.setPadding(0, Ui.dp(this, 3), 0, Ui.dp(this, 8));
        body.addView(driveState);
        LinearLayout driveRow = Ui.row(this);
        TextView dlogin = small("연결");
        TextView dout = small("연결 해제");
        driveRow.addView(dlogin);
        driveRow.addView(Ui.spaceWidth(this, 8));
        driveRow.addView(dout);
        body.addView(driveRow);
        dlogin.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { connectDrive(driveState); } });
        // Disconnects, then rebuilds the state text from prefs, which now reports no connection.
        dout.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            DriveAuth.disconnect(prefs);
            driveState.setText(driveStateText());
            toast("구글 드라이브 연결을 해제했습니다.");
        }});

        body.addView(Ui.space(this, 16));
        body.addView(Ui.hline(this, Ui.LINE));
        body.addView(Ui.space(this, 14));

        // profile summary
        LinearLayout profSum = Ui.row(this);
        profSum.addView(Ui.text(this, "내 프로필", 13f, Ui.TEXT, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView profChange = small("바꾸기");
        profSum.addView(profChange);
        body.addView(profSum);
        // Summary made by Profile.describe from the stored avatar and nickname.
        final TextView profLabel = Ui.text(this, Profile.describe(prefs.myAvatar(), prefs.nick()), 11f, Ui.TEXT_SUB, false);
        body.addView(profLabel);

        body.addView(Ui.space(this, 16));
        body.addView(Ui.hline(this, Ui.LINE));
        body.addView(Ui.space(this, 14));

        body.addView(Ui.text(this, "업데이트", 13f, Ui.TEXT, true));
        LinearLayout upRow = Ui.row(this);
        upRow.addView(Ui.text(this, "확인 주기", 12f, Ui.TEXT_SUB, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Label and detail are updated in place when a new interval is chosen below.
        final TextView uval = Ui.text(this, AutoUpdatePlan.label(prefs.updateInterval()), 12f, Ui.TEXT, true);
        upRow.addView(uval);
        body.addView(upRow);
        final TextView udetail = Ui.text(this, AutoUpdatePlan.detail(prefs.updateInterval()), 11f, Ui.TEXT_SUB, false);
        udetail.setPadding(0, Ui.dp(this, 2), 0, Ui.dp(this, 6));
        body.addView(udetail);
        LinearLayout upbtns = Ui.row(this);
        TextView chgUp = small("확인 주기 바꾸기");
        TextView chk = small("업데이트 확인");
        upbtns.addView(chgUp);
        upbtns.addView(Ui.spaceWidth(this, 8));
        upbtns.addView(chk);
        body.addView(upbtns);
        chgUp.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("업데이트 확인 주기")
                    .setSingleChoiceItems(AutoUpdatePlan.LABELS, prefs.updateInterval(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int which) {
                            prefs.setUpdateInterval(which);
                            uval.setText(AutoUpdatePlan.label(which));
                            udetail.setText(AutoUpdatePlan.detail(which));
                            d.dismiss();
                            // Restarts the periodic chain at once with the new gap, rather than
                            // waiting for the old gap to run out.
                            schedulePeriodic();
                            toast("업데이트 확인 주기: " + AutoUpdatePlan.label(which));
                        }
                    })
                    .setNegativeButton("닫기", null).show();
        }});
        chk.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { checkUpdate(true); } });

        TextView notesTitle = Ui.text(this, "업데이트 내역", 12f, Ui.TEXT_SUB, true);
        notesTitle.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 2));
        body.addView(notesTitle);
        body.addView(Ui.text(this, NOTES_NOW, 11f, Ui.TEXT, false));
        TextView prev = Ui.text(this, NOTES_PREV, 11f, Ui.TEXT_SUB, false);
        prev.setPadding(0, Ui.dp(this, 2), 0, 0);
        body.addView(prev);

        body.addView(Ui.space(this, 16));
        body.addView(Ui.hline(this, Ui.LINE));
        body.addView(Ui.space(this, 14));
        body.addView(Ui.text(this, "앱 정보", 13f, Ui.TEXT, true));
        body.addView(Ui.text(this, "dW_Bluetalk v1.0.8 · 제작자 초록별", 11f, Ui.TEXT_SUB, false));
        LinearLayout appbtns = Ui.row(this);
        TextView upd = small("업데이트 확인");
        upd.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { checkUpdate(true); } });
        TextView nt = small("업데이트 내역");
        nt.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showUpdateNotes(); } });
        appbtns.addView(upd);
        appbtns.addView(Ui.spaceWidth(this, 8));
        appbtns.addView(nt);
        body.addView(appbtns);

        // The dialog is created before the profile chip's listener, which must dismiss it before
        // opening the profile dialog.
        final AlertDialog dlg = new AlertDialog.Builder(this).setTitle("설정").setView(sv).setPositiveButton("닫기", null).create();
        profChange.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            dlg.dismiss();
            showProfileDialog();
        }});
        // The body is attached here, after all rows have been added.
        sv.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dlg.show();
    }

    /**
     * Status text for the Drive connection; an empty stored email gives just "connected".
     */
    private String driveStateText() {
        if (!DriveAuth.connected(prefs)) return "연결 안 됨 — 500MB가 넘는 파일을 보낼 때 한 번만 연결하면 됩니다.";
        String em = prefs.driveEmail();
        return em.length() > 0 ? "연결됨 · " + em : "연결됨";
    }

    /**
     * Opens Drive sign-in; the listener turns each stage into a toast and updates stateView when
     * connected.
     */
    private void connectDrive(final TextView stateView) {
        toast("브라우저에서 구글 로그인을 마쳐 주세요.");
        // onOpening does nothing; the toast above already told the user to finish sign-in in the
        // browser.
        DriveAuth.begin(this, prefs, new DriveAuth.Listener() {
            public void onOpening() {}
            public void onWaitingForeground() { toast("로그인은 끝났습니다. 앱으로 돌아오면 마무리됩니다."); }
            public void onConnected(String email) {
                if (stateView != null) stateView.setText(driveStateText());
                toast(email.length() > 0 ? "구글 드라이브 연결됨 · " + email : "구글 드라이브 연결됨");
            }
            public void onFailed(String why) { toast(why); }
        });
    }

    // ---------------- join / servers ----------------

    private void join() { join(false); }

    /**
     * Validation, saving and launch happen in that order. Nothing is saved and no chat opens while
     * JoinPlan.problem reports an error, unless the recent-list exception below clears it.
     */
    private void join(boolean fromRecent) {
        String server = prefs.server();
        // The room name is normalised by JoinPlan.roomId first; that normalised value is what is
        // validated, remembered and sent to the chat.
        String room = JoinPlan.roomId(roomInput.getText().toString());
        String pass = passInput.getText().toString();
        String whoNick = nickInput.getText().toString().trim();
        String problem = JoinPlan.problem(room, pass, whoNick);
        // A saved room whose name or password is shorter than the minimum
        // can still be entered from the recent list.
        if (problem.length() > 0 && fromRecent && (JoinPlan.tooShortRoom(room) || JoinPlan.tooShortPass(pass))
                && savedRoom(room)) problem = "";
        if (problem.length() > 0) {
            // When the error comes from a short name or password, the toast adds a hint that older
            // short-named rooms can be entered from the recent list.
            toast(problem + ((JoinPlan.tooShortRoom(room) || JoinPlan.tooShortPass(pass))
                    ? "\n예전에 만든 짧은 이름의 방은 [최근 방]에서 들어갈 수 있습니다." : ""));
            // Focus goes to the first field at fault: the room name (empty, short or bad
            // characters), then the password (blank or short), otherwise the nickname.
            if (JoinPlan.roomId(room).length() == 0 || JoinPlan.tooShortRoom(room) || JoinPlan.badRoomChars(room)) {
                roomInput.requestFocus();
            } else if (pass.trim().length() == 0 || JoinPlan.tooShortPass(pass)) {
                passInput.requestFocus();
            } else {
                nickInput.requestFocus();
            }
            return;
        }
        // The nickname is cut to 20 characters before saving; a 25-character name keeps its first
        // 20.
        if (whoNick.length() > 20) whoNick = whoNick.substring(0, 20);
        prefs.setServer(server);
        prefs.setNick(whoNick);
        // The checkbox choice is saved here. With it unticked, the room is remembered with an
        // empty password, so the recent list offers "fill" instead of direct entry.
        prefs.setSavePass(savePass.isChecked());
        // remember the room so it can be re-entered in one tap
        RoomPrefs.remember(this, room, whoNick, savePass.isChecked() ? pass : "");
        // The recent count and profile card are refreshed before leaving, so they are current on
        // return.
        refreshRecentButton();
        refreshProfileCard();
        // ChatActivity receives server, room, password and nickname as extras. Unlike
        // emitShareToRoom, no share flag is set here.
        Intent it = new Intent(this, ChatActivity.class);
        it.putExtra("server", server);
        it.putExtra("room", room);
        it.putExtra("pass", pass);
        it.putExtra("nick", whoNick);
        startActivity(it);
    }

    /** True if this room is in the saved list WITH a password (so it can be re-entered). */
    private boolean savedRoom(String roomId) {
        // The id must equal the normalised room name exactly, and a saved password is also
        // required.
        for (RoomStore.Room r : RoomPrefs.load(this)) {
            if (r.id != null && r.id.equals(roomId) && r.hasPass()) return true;
        }
        return false;
    }

    /**
     * Label for the current server: a known name, if ServerList has one, followed by " · " and the
     * HTTP base; otherwise just the base.
     */
    private String serverLabel() {
        String server = prefs.server();
        String name = ServerList.name(server);
        // For example, a server with a name gives "name · base", and an added server without one
        // shows only its base address.
        return (name.length() > 0 ? name + " · " : "") + Protocol.httpBase(server);
    }

    private void pickServer(final TextView value) {
        final List<String> list = prefs.servers();
        String[] names = new String[list.size()];
        // If the current server is not in the list, indexOf is negative and the first entry is
        // highlighted instead.
        int checked = ServerList.indexOf(list, prefs.server());
        for (int i = 0; i < list.size(); i++) names[i] = ServerList.display(list.get(i));
        new AlertDialog.Builder(this).setTitle("서버 고르기")
                .setSingleChoiceItems(names, checked < 0 ? 0 : checked, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // The choice takes effect at once, with no confirmation step, and the
                        // settings label is updated.
                        prefs.setServer(list.get(which));
                        value.setText(serverLabel());
                        d.dismiss();
                        toast("서버를 바꿨습니다: " + ServerList.display(list.get(which)));
                    }
                })
                .setNeutralButton("서버 지우기", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { deleteServer(value); }
                })
                .setNegativeButton("닫기", null).show();
    }

    // Only user-added servers are offered; built-in servers can't be removed.
    private void deleteServer(final TextView value) {
        // Lists only servers ServerList does not mark as built in; built-in entries never reach
        // the delete list.
        final List<String> all = prefs.servers();
        final List<String> userServers = new ArrayList<String>();
        for (String s : all) {
            // Only servers that ServerList.isBuiltin rejects are offered, so built-in entries
            // cannot be removed here.
            if (!ServerList.isBuiltin(s)) userServers.add(s);
        }
        if (userServers.isEmpty()) {
            toast("지울 서버가 없습니다. 기본 서버는 지울 수 없습니다.");
            return;
        }
        String[] names = new String[userServers.size()];
        // Entries here use ServerList.label, while pickServer shows ServerList.display.
        for (int i = 0; i < userServers.size(); i++) names[i] = ServerList.label(userServers.get(i));
        new AlertDialog.Builder(this).setTitle("지울 서버 고르기")
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // Removes the chosen server and refreshes the settings label, which
                        // reflects whatever server prefs now reports.
                        prefs.removeServer(userServers.get(which));
                        value.setText(serverLabel());
                        d.dismiss();
                        toast("목록에서 지웠습니다.");
                    }
                }).setNegativeButton("취소", null).show();
    }

    /**
     * Prompts for a relay server address and adds it to the saved list without selecting it.
     */
    private void addServer(final TextView value) {
        final EditText input = field("https://내서버.onrender.com", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        LinearLayout body = Ui.col(this);
        body.setPadding(Ui.dp(this, 20), Ui.dp(this, 12), Ui.dp(this, 20), Ui.dp(this, 4));
        body.addView(Ui.text(this, "중계 서버 주소를 넣어 주세요.", 12f, Ui.TEXT_SUB, false));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 8);
        body.addView(input, lp);
        new AlertDialog.Builder(this).setTitle("서버 추가")
                .setView(body)
                .setPositiveButton("추가", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        String url = input.getText().toString().trim();
                        // The address must pass ServerList.valid. Otherwise a toast appears, and
                        // the dialog still closes, as AlertDialog buttons do by default.
                        if (!ServerList.valid(url)) { toast("서버 주소 모양이 아닙니다. 예: https://내서버.onrender.com"); return; }
                        // Adding keeps the current server; the user selects the new one with
                        // pickServer.
                        prefs.addServer(url);
                        value.setText(serverLabel());
                        toast("서버를 더했습니다: " + ServerList.display(url));
                    }
                })
                .setNegativeButton("취소", null).show();
    }

    /**
     * Pings the given server, and on success makes it the current server and shows the latency
     * text.
     */
    private void checkServer(final String server) {
        toast("서버를 확인하는 중…");
        // The ping runs on a worker thread, since it is network I/O; dialogs and toasts run back
        // on the UI thread.
        new Thread(new Runnable() { public void run() {
            final HttpFile.Ping ping = HttpFile.ping(server);
            runOnUiThread(new Runnable() { public void run() {
                if (ping.ok()) {
                    // A successful check also selects this server, so "check" doubles as "switch
                    // to".
                    prefs.setServer(server);
                    new AlertDialog.Builder(MainActivity.this).setTitle("서버 확인")
                            .setMessage(ServerList.display(server) + "\n\n서버가 살아 있습니다 · " + SignalPlan.text(ping.ms)
                                    + "\n바로 들어갈 수 있습니다.")
                            .setPositiveButton("확인", null).show();
                } else {
                    toast(ping.error);
                }
            }});
        }}).start();
    }

    /**
     * Every message on this screen uses a long toast.
     */
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }

    // ---------------- dark mode ----------------

    private void toggleDark() {
        // The new mode is saved before recreate, so the rebuilt activity reads it in onCreate.
        boolean next = !prefs.dark();
        prefs.setDark(next);
        // Restart so the theme and Ui colors are applied again.
        recreate();
    }

    // ---------------- bluetooth offline entry ----------------

    private void openBluetooth() {
        // The nickname is handed over so the offline chat uses the same name.
        Intent it = new Intent(this, BtActivity.class);
        it.putExtra("nick", prefs.nick());
        // Throwable is caught, so a failure to open the Bluetooth screen ends in a toast.
        try {
            startActivity(it);
        } catch (Throwable t) {
            toast("블루투스 화면을 열지 못했습니다.");
        }
    }

    // ---------------- updates ----------------

    private void autoCheckUpdate() {
        // Nothing is checked until the update manifest is ready and the chosen interval enables
        // checks.
        if (!UpdateManifest.ready()) return;
        int mode = prefs.updateInterval();
        if (!AutoUpdatePlan.enabled(mode)) return;

        // Non-periodic modes check once per instance; later calls from onResume return at the
        // flag.
        if (!AutoUpdatePlan.periodic(mode)) {
            if (autoCheckedThisRun) return;
            autoCheckedThisRun = true;
            checkUpdate(false);
            return;
        }

        // Periodic modes check only when AutoUpdatePlan.due finds enough time since the stored
        // last check; for example, a resume soon after a check does nothing.
        if (!AutoUpdatePlan.due(prefs.lastCheck(), System.currentTimeMillis(), mode)) return;
        checkUpdate(false);
    }

    /**
     * Manual checks always report the outcome. Automatic checks stay silent unless an update
     * passes AutoUpdatePlan.announce.
     */
    private void checkUpdate(final boolean manual) {
        if (manual) toast("업데이트를 확인하는 중…");
        UpdateCheck.check(this, new UpdateCheck.Done() {
            public void onDone(AppUpdate update, String reason) {
                // Results that arrive after the activity starts finishing are dropped, so no
                // dialog opens on a closing screen.
                if (isFinishing()) return;
                if (update != null) {
                    if (manual) {
                        // A manual check always shows the update, even a skipped version, and
                        // offers no skip button.
                        updateAnnouncedCode = Math.max(updateAnnouncedCode, update.code);
                        showUpdate(update, true);
                    } else if (AutoUpdatePlan.announce(update.code, BuildInfo.VERSION_CODE, prefs.skipVersion(), updateAnnouncedCode)) {
                        updateAnnouncedCode = update.code;
                        showUpdate(update, false);
                    }
                } else if (manual) {
                    // With no update, an empty reason means the app is current and a non-empty one
                    // is an error; automatic checks show neither.
                    if (reason.isEmpty()) {
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle(AppUpdate.latestTitle(BuildInfo.VERSION))
                                .setMessage(AppUpdate.latestMessage(BuildInfo.VERSION))
                                .setPositiveButton("확인", null).show();
                    } else {
                        toast("확인하지 못했습니다 — " + reason);
                    }
                }
            }
        });
    }

    /**
     * Offers the update with short notes and the running version, and starts the download on
     * confirm.
     */
    private void showUpdate(final AppUpdate update, boolean manual) {
        lastUpdate = update;
        // Blank notes fall back to a generic "new version" line.
        String msg = (update.notes.trim().isEmpty() ? "새 버전이 나왔습니다."
                : AppUpdate.shortNotes(update.notes)) + "\n\n지금 버전 " + BuildInfo.VERSION;
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle("새 버전 " + update.title())
                .setMessage(msg)
                .setPositiveButton("지금 업데이트", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { startDownload(update); }
                })
                .setNeutralButton("나중에", null);
        // Only automatic prompts offer "don't show again", which stores the version code as
        // skipped; a manual check can still offer it.
        if (!manual) {
            b.setNegativeButton("다시 보지 않기", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    prefs.setSkipVersion(update.code);
                    toast("이 버전은 다시 알리지 않습니다 — [업데이트 확인]으로 언제든 받을 수 있어요.");
                }
            });
        }
        b.show();
    }

    /**
     * Downloads the update with a live progress dialog, then hands the file to installNow or shows
     * a failure.
     */
    private void startDownload(final AppUpdate update) {
        // Without a download URL nothing starts and only a toast appears.
        if (update == null || !update.hasUrl()) { toast("받을 주소가 없습니다"); return; }
        final String file = InstallPlan.fileNameFor(update.name);

        LinearLayout body = Ui.col(this);
        body.setPadding(Ui.dp(this, 20), Ui.dp(this, 14), Ui.dp(this, 20), Ui.dp(this, 4));
        // The percent and size lines start from zero, then progress callbacks overwrite them.
        final TextView head = Ui.text(this, DownloadProgress.percentText(0, 0, 0), 24f, Ui.TEXT, true);
        head.setGravity(Gravity.CENTER);
        final TextView sub = Ui.text(this, DownloadProgress.sizeText(0, 0), 13f, Ui.TEXT_SUB, false);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, Ui.dp(this, 6), 0, 0);
        TextView where = Ui.text(this, DownloadProgress.saved(file), 12f, Ui.TEXT_SUB, false);
        where.setGravity(Gravity.CENTER);
        where.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        body.addView(head, lp);
        body.addView(sub, lp);
        body.addView(where, lp);

        // Not cancelable, so back or an outside tap cannot hide the dialog while the download
        // keeps running; closing goes through the cancel button.
        final AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(DownloadProgress.title(update.title()))
                .setView(body)
                .setNegativeButton("취소", null)
                .setCancelable(false)
                .create();
        dlg.show();
        // The button exists only after show. Its listener replaces the default one, so cancelling
        // and dismissing are done here, and the toast appears.
        final Button cancel = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (cancel != null) cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (dlTask != null) dlTask.cancel();
                toast("내려받기를 취소했습니다");
                try { dlg.dismiss(); } catch (Throwable ignored) {}
            }
        });

        // The returned task is kept in dlTask so the cancel button can stop this download.
        dlTask = UpdateDownloader.download(this, update,
                new UpdateDownloader.Progress() {
                    public void onProgress(final int percent, final long got, final long total) {
                        // The views are updated through runOnUiThread, since they can only be
                        // changed on the UI thread.
                        runOnUiThread(new Runnable() { public void run() {
                            head.setText(DownloadProgress.percentText(percent, got, total));
                            sub.setText(DownloadProgress.sizeText(got, total));
                        }});
                    }
                },
                new UpdateDownloader.Done() {
                    public void onDone(boolean ok, File apk, DownloadStore.Saved saved, String reason) {
                        // The task is cleared first, so a later cancel tap finds no download.
                        dlTask = null;
                        try { dlg.dismiss(); } catch (Throwable ignored) {}
                        if (ok) { installNow(apk, saved); return; }
                        // A failure whose reason equals the cancel text shows no dialog, because
                        // the cancel button has already told the user.
                        if (!"취소했습니다".equals(reason)) showDownloadFailed(reason, update);
                    }
                });
    }

    /**
     * Offers to open the download URL in a browser; a blank reason is replaced with a generic
     * message.
     */
    private void showDownloadFailed(String reason, final AppUpdate update) {
        String message = (reason == null || reason.trim().isEmpty()) ? "내려받지 못했습니다." : reason.trim();
        new AlertDialog.Builder(this)
                .setTitle("업데이트를 받지 못했습니다")
                .setMessage(message + "\n\n브라우저로 열어 직접 받아 보시겠습니까?")
                .setNegativeButton("닫기", null)
                .setPositiveButton("브라우저로 받기", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) { openBrowserForUpdate(update); }
                })
                .show();
    }

    /**
     * Checks the file, then either installs it or parks it until install permission is granted.
     */
    private void installNow(File apk, DownloadStore.Saved saved) {
        // A missing, non-regular or zero-length file stops here with a toast.
        if (apk == null || !apk.isFile() || apk.length() <= 0) {
            toast("받은 파일을 찾지 못했습니다 — 다시 시도해 주세요");
            return;
        }
        // Without install permission the file and its saved copy are parked; resumePendingInstall
        // finishes the job on a later onResume once permission is granted.
        if (!UpdateDownloader.canInstall(this)) {
            pendingInstall = apk;            // install once the user grants permission
            pendingSaved = saved;
            StringBuilder msg = new StringBuilder();
            msg.append("새 버전을 설치하려면 안드로이드 설정에서")
                    .append("\n'이 출처의 앱 설치'를 한 번만 허용해 주세요.\n\n")
                    .append("[설정 열기] 를 누르고 dW_Bluetalk 을 켠 뒤 뒤로 오면 설치 화면이 이어서 뜹니다.");
            // The download-folder hint is added only when a saved copy exists.
            if (saved != null && saved.ok()) {
                msg.append("\n\n받은 파일은 다운로드 폴더에도 저장해 두었습니다.\n")
                        .append(DownloadProgress.fileHint(saved.name()));
            }
            new AlertDialog.Builder(this)
                    .setTitle("설치 허용이 필요합니다")
                    .setMessage(msg.toString())
                    .setNegativeButton("나중에", new DialogInterface.OnClickListener() {
                        // "Later" drops the parked file, so returning to the app does not start an
                        // install.
                        public void onClick(DialogInterface d, int w) { pendingInstall = null; pendingSaved = null; }
                    })
                    .setPositiveButton("설정 열기", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            Intent settings = UpdateDownloader.installSettingsIntent(MainActivity.this);
                            // installSettingsIntent may return null, and a failed launch is
                            // ignored; the parked file stays until permission appears.
                            if (settings != null) try { startActivity(settings); } catch (Throwable ignored) {}
                        }
                    })
                    .show();
            return;
        }
        // Cleared before installing, so a later onResume cannot start a second install of the same
        // file.
        pendingInstall = null;
        pendingSaved = null;
        UpdateDownloader.Launch l = UpdateDownloader.install(this, apk);
        // When the saved copy exists, the toast also names the file in the download folder as a
        // manual fallback.
        if (l.launched) {
            String how = (saved != null && saved.ok())
                    ? "설치 화면을 여는 중입니다 — 안 뜨면 [다운로드] 폴더의 " + saved.name() + " 을 누르세요"
                    : "설치 화면을 여는 중입니다";
            toast(how);
        } else {
            showInstallFailed(l.reason, saved);
        }
    }

    /**
     * Explains why the installer did not open and offers the saved file or a browser download as
     * alternatives.
     */
    private void showInstallFailed(String reason, final DownloadStore.Saved saved) {
        StringBuilder msg = new StringBuilder("설치 화면을 열지 못했습니다.");
        if (reason != null && !reason.trim().isEmpty()) msg.append('\n').append(reason.trim());
        msg.append("\n\n");
        if (saved != null && saved.ok()) {
            msg.append("받은 파일은 다운로드 폴더에 저장해 두었습니다.\n").append(DownloadProgress.fileHint(saved.name()));
        } else {
            msg.append("브라우저로 다시 받아 보세요.");
        }

        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle("설치 화면을 열지 못했습니다")
                .setMessage(msg.toString())
                .setNegativeButton("닫기", null);
        // With a saved copy that has a Uri, "open file" is the main action and the browser moves
        // to the neutral button; otherwise the browser is the only option.
        if (saved != null && saved.ok() && saved.uri != null) {
            b.setPositiveButton("파일로 열기", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    UpdateDownloader.Launch l = UpdateDownloader.openSaved(MainActivity.this, saved.uri);
                    if (!l.launched) toast(DownloadProgress.fileHint(saved.name()));
                }
            });
            b.setNeutralButton("브라우저로 받기", new DialogInterface.OnClickListener() {
                // Uses lastUpdate, the update most recently shown by showUpdate.
                public void onClick(DialogInterface d, int w) { openBrowserForUpdate(lastUpdate); }
            });
        } else {
            b.setPositiveButton("브라우저로 받기", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { openBrowserForUpdate(lastUpdate); }
            });
        }
        b.show();
    }

    /**
     * Opens the update's browser URL, falling back to toasts when there is no URL or no app can
     * open it.
     */
    private void openBrowserForUpdate(AppUpdate update) {
        String url = UpdateDownloader.browserUrl(update);
        // An empty URL from browserUrl means there is nothing to open.
        if (url.isEmpty()) { toast("받을 주소가 없습니다"); return; }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Throwable t) {
            toast("브라우저를 열지 못했습니다 — 파일 관리자의 [다운로드] 폴더를 확인해 주세요");
        }
    }

    /**
     * Called from onResume, so coming back from the install-permission settings continues a parked
     * install.
     */
    private void resumePendingInstall() {
        if (pendingInstall == null) return;
        // Without permission the parked file is kept, so each later resume tries again.
        if (!UpdateDownloader.canInstall(this)) return;
        final File apk = pendingInstall;
        final DownloadStore.Saved saved = pendingSaved;
        // The fields are cleared before posting, so several quick resumes cannot queue the same
        // install twice.
        pendingInstall = null;
        pendingSaved = null;
        // The install runs 600 ms later and is skipped if the activity is finishing by then.
        updateHandler.postDelayed(new Runnable() { public void run() {
            if (isFinishing()) return;
            UpdateDownloader.Launch l = UpdateDownloader.install(MainActivity.this, apk);
            if (!l.launched) showInstallFailed(l.reason, saved);
        }}, 600);
    }

    /**
     * Shows the two release-note lines in a simple dialog.
     */
    private void showUpdateNotes() {
        new AlertDialog.Builder(this).setTitle("업데이트 내역 (v1.0.8)")
                .setMessage(NOTES_NOW + "\n" + NOTES_PREV)
                .setPositiveButton("확인", null).show();
    }

    /**
     * Re-reads prefs for the card and count, runs the automatic check, continues a parked install
     * and lets DriveAuth finish pending sign-in without a listener. It then restarts the periodic
     * chain, which onPause stopped.
     */
    @Override protected void onResume() { super.onResume(); refreshProfileCard(); refreshRecentButton(); autoCheckUpdate(); resumePendingInstall(); DriveAuth.resumePending(prefs, null); schedulePeriodic(); }
    /**
     * Removing first leaves a single pending check. The first periodic check comes one full gap
     * after this call, and a gap of zero or less schedules nothing.
     */
    private void schedulePeriodic() {
        updateHandler.removeCallbacks(periodicCheck);
        long gap = AutoUpdatePlan.gapMs(prefs.updateInterval());
        if (gap > 0) updateHandler.postDelayed(periodicCheck, gap);
    }
    /**
     * Stops periodic checks while the screen is not in the foreground; onResume schedules them
     * again.
     */
    @Override protected void onPause() { super.onPause(); updateHandler.removeCallbacks(periodicCheck); }
}
