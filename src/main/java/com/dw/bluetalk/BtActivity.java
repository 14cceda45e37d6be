/*
 * Runs a chat screen over a Bluetooth link between two devices. Link callbacks arrive on other
 * threads and are posted to the main-thread handler, where each frame is handled according to its
 * type and turned into chat bubbles or file-transfer state. Outgoing text goes out as a single
 * frame. Outgoing files are sent on worker threads as a "file" frame, numbered "part" frames and a
 * "fend", and a file counts as sent only when the peer's "fok" names its id. An incoming file is
 * assembled in a BtFile.In under the cache directory, answered with a "fok", and saved by tapping
 * its bubble, which opens a create-document picker. The items list is the chat model and is
 * replayed into new views whenever the UI is rebuilt, as on a theme switch.
 */
package com.dw.bluetalk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Offline chat over Bluetooth. One device waits for a connection, the other
 * picks a paired device and connects. Once linked, text and files go both ways.
 */
public class BtActivity extends Activity implements BtLink.Listener {

    /**
     * Intent extra key for the user's nickname. When it is missing or blank, onCreate uses the
     * saved nickname and then a fixed default label.
     */
    public static final String EXTRA_NICK = "nick";

    /**
     * Request codes that route results in onRequestPermissionsResult and onActivityResult. They
     * only need to differ from each other.
     */
    private static final int REQ_PERM = 4301;
    private static final int REQ_ENABLE = 4302;
    private static final int REQ_FILES = 4303;
    private static final int REQ_SAVE_AS = 4304;

    /**
     * Main-looper handler. BtLink callbacks and worker threads post every view change through it,
     * because views may only be touched on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Chat model in display order. addBubble appends to it, and buildUi replays it, so bubbles
     * survive a rebuilt view tree.
     */
    private final List<Item> items = new ArrayList<>();

    private Prefs prefs;
    private BtLink link;
    private String nick = "";

    // UI
    private LinearLayout listBox;
    private ScrollView scroll;
    /**
     * Header subtitle. setStatus writes it and tints it when the status is an error.
     */
    private TextView statusView;
    /**
     * Card holding the listen and pick buttons. applyState shows it while there is no open link
     * and hides it once a link opens.
     */
    private LinearLayout setupCard;
    private TextView setupTitle;
    private TextView setupDesc;
    private TextView btnListen;
    private TextView btnPick;
    private EditText input;
    private TextView send;

    // transfers
    /** Sent files still waiting for the peer's "fok", by id, so each reply reaches its own bubble. */
    private final Map<String, Item> sending = new ConcurrentHashMap<String, Item>();
    /**
     * The one file being received, or null when none is in progress. A new "file" frame cancels it
     * before replacing it.
     */
    private BtFile.In incoming;
    /**
     * Bubble for incoming. It is set and cleared together with incoming.
     */
    private Item incomingItem;
    /**
     * Item whose save-as picker is open. It carries the item across startActivityForResult and is
     * consumed in onActivityResult.
     */
    private Item pendingSave;

    /**
     * Whether the "hi" frame went out on the current link. It is reset on listening, connecting
     * and drops, so each new open link greets once.
     */
    private boolean sentHi;
    /**
     * Pending shared files are sent at most once per activity instance. The shown code sets this
     * flag to true and never resets it.
     */
    private boolean shareSent;

    /**
     * One chat bubble, either text or file. mine marks the local side and chooses alignment,
     * colors and whether a name line is shown. The file fields change while a transfer runs, and
     * updateFileItem copies them into stateView.
     */
    private static final class Item {
        final boolean mine;
        final String nick;
        final String text;
        final long ts;
        boolean file;
        String name = "";
        long size;
        boolean done;
        int progress = -1;       // 0-100 while transferring, -1 otherwise
        String note = "";
        String path = "";
        /**
         * Status line of a file bubble, set when its view is built. updateFileItem does nothing
         * while it is null.
         */
        TextView stateView;

        Item(boolean mine, String nick, String text, long ts) {
            this.mine = mine;
            // Null nick and text become empty strings, so view code and length checks need no null
            // tests.
            this.nick = nick == null ? "" : nick;
            this.text = text == null ? "" : text;
            this.ts = ts;
        }

        /**
         * Builds a file bubble with empty text. A null name becomes a default label, and the size
         * is later shown through BtFile.sizeText.
         */
        static Item file(boolean mine, String nick, String name, long size, long ts) {
            Item i = new Item(mine, nick, "", ts);
            i.file = true;
            i.name = name == null ? "파일" : name;
            i.size = size;
            return i;
        }
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = new Prefs(this);
        // Nickname lookup order is the intent extra, then the saved nickname, then a fixed
        // default. A blank value counts as missing, so an extra made only of spaces falls through.
        nick = getIntent() == null ? "" : getIntent().getStringExtra(EXTRA_NICK);
        if (nick == null) nick = "";
        if (nick.trim().length() == 0) nick = prefs.nick();
        if (nick.trim().length() == 0) nick = "나";
        // The theme calls come before buildUi, so the views are created under the chosen mode.
        Ui.applyTheme(prefs.dark());
        setTheme(prefs.dark() ? R.style.AppTheme_Dark : R.style.AppTheme);
        buildUi();
        // BtLink gets this activity as its listener. askPermissionThenStart then checks the
        // hardware, the permission and the power state, in that order.
        link = new BtLink(this);
        askPermissionThenStart();
    }

    // ------------------------------------------------------------------
    // UI
    // ------------------------------------------------------------------

    private void buildUi() {
        // Builds the header, the scrolling list and the input bar from scratch on each call.
        // toggleDark calls it again, so the setup card and every bubble are recreated from items.
        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(Ui.BG);
        root.setFitsSystemWindows(true);

        root.addView(header());

        ScrollView sc = new ScrollView(this);
        sc.setFillViewport(false);
        listBox = Ui.col(this);
        listBox.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 10));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        sc.addView(listBox, lp);
        scroll = sc;
        LinearLayout.LayoutParams scp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        root.addView(sc, scp);

        root.addView(inputBar());
        setContentView(root);

        setupCard = setupCard();
        listBox.addView(setupCard);
        // Replays the model. Each file bubble gets a new stateView here, so later progress updates
        // reach the visible view and not one from an earlier build.
        for (Item it : items) addBubbleView(it);
        scrollDown();
    }

    private View header() {
        LinearLayout h = new LinearLayout(this);
        h.setOrientation(LinearLayout.HORIZONTAL);
        h.setGravity(Gravity.CENTER_VERTICAL);
        h.setPadding(Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
        h.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Ui.HEADER_A, Ui.HEADER_B}));

        TextView back = Ui.text(this, "‹", 30, Ui.ON_HEADER, false);
        back.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 42));
        back.setLayoutParams(blp);
        back.setContentDescription("뒤로");
        // The back arrow only finishes the activity. onDestroy then closes the link.
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        h.addView(back);

        LinearLayout titleCol = Ui.col(this);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        titleCol.setLayoutParams(tlp);
        titleCol.addView(Ui.text(this, "블루투스 오프라인", 16, Ui.ON_HEADER, true));
        statusView = Ui.text(this, "준비 중…", 11, Ui.ON_HEADER_SUB, false);
        titleCol.addView(statusView);
        h.addView(titleCol);

        TextView menu = Ui.text(this, "⋮", 24, Ui.ON_HEADER, true);
        menu.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 42));
        menu.setLayoutParams(mlp);
        menu.setContentDescription("메뉴");
        menu.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showMenu(); } });
        h.addView(menu);
        return h;
    }

    /**
     * Reassigns setupTitle, btnListen and btnPick on every build, so applyState always edits the
     * current card.
     */
    private LinearLayout setupCard() {
        LinearLayout card = Ui.col(this);
        card.setBackground(Ui.round(Ui.CARD, 16, this));
        card.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        clp.setMargins(0, Ui.dp(this, 4), 0, Ui.dp(this, 10));
        card.setLayoutParams(clp);
        card.setElevation(Ui.dp(this, 1));

        setupTitle = Ui.text(this, "인터넷 없이 대화하기", 15, Ui.TEXT, true);
        card.addView(setupTitle);

        setupDesc = Ui.text(this,
                "두 기기를 블루투스로 먼저 페어링해 두세요.\n"
                + "한쪽은 [이 기기에서 기다리기], 다른 쪽은 [기기 고르기]를 누르면 붙습니다.\n"
                + "약 10m 안에서 되고, 인터넷·데이터는 쓰지 않습니다.",
                12, Ui.TEXT_SUB, false);
        setupDesc.setLineSpacing(Ui.dp(this, 2), 1f);
        setupDesc.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 10));
        card.addView(setupDesc);

        LinearLayout btns = Ui.row(this);
        btnListen = action("이 기기에서 기다리기", true);
        btnListen.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { startListening(); } });
        btnPick = action("기기 고르기", false);
        btnPick.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pickDevice(); } });
        LinearLayout.LayoutParams l1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        btns.addView(btnListen, l1);
        btns.addView(Ui.spaceWidth(this, 8));
        LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        btns.addView(btnPick, l2);
        card.addView(btns);
        return card;
    }

    private TextView action(String label, boolean primary) {
        // Primary buttons use white text on a filled rounded background. The others use colored
        // text on an outlined one.
        TextView b = Ui.text(this, label, 13, primary ? 0xFFFFFFFF : Ui.BLUE, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12));
        b.setBackground(primary ? Ui.round(Ui.BLUE, 12, this)
                : Ui.roundStroke(Ui.FIELD, Ui.LINE, 12, this, 0.8f));
        return b;
    }

    private View inputBar() {
        LinearLayout bar = Ui.row(this);
        bar.setGravity(Gravity.BOTTOM);
        bar.setPadding(Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 8));
        bar.setBackgroundColor(Ui.CARD);

        TextView plus = Ui.text(this, "📎", 19, Ui.BLUE, false);
        plus.setGravity(Gravity.CENTER);
        plus.setContentDescription("파일 보내기");
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(Ui.dp(this, 38), Ui.dp(this, 40));
        plus.setLayoutParams(plp);
        plus.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pickFiles(); } });
        bar.addView(plus);

        input = new EditText(this);
        input.setHint("블루투스로 보낼 글");
        input.setTextSize(15);
        input.setTextColor(Ui.TEXT);
        input.setHintTextColor(Ui.HINT);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setMaxLines(4);
        input.setBackground(Ui.roundStroke(Ui.FIELD, Ui.LINE, 20, this, 0.8f));
        input.setPadding(Ui.dp(this, 14), Ui.dp(this, 9), Ui.dp(this, 14), Ui.dp(this, 9));
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        ilp.setMargins(0, 0, Ui.dp(this, 6), 0);
        input.setLayoutParams(ilp);
        // The keyboard's send action and the send button both call sendText, so both paths share
        // the same checks.
        input.setImeOptions(EditorInfo.IME_ACTION_SEND);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int id, KeyEvent e) {
                if (id == EditorInfo.IME_ACTION_SEND) { sendText(); return true; }
                return false;
            }
        });
        bar.addView(input);

        send = Ui.text(this, "전송", 14, 0xFFFFFFFF, true);
        send.setGravity(Gravity.CENTER);
        send.setPadding(Ui.dp(this, 16), Ui.dp(this, 11), Ui.dp(this, 16), Ui.dp(this, 11));
        send.setBackground(Ui.round(Ui.BLUE, 20, this));
        send.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { sendText(); } });
        bar.addView(send);
        return bar;
    }

    private void addBubble(Item it) {
        // The model is updated first, then the view, then the scroll. A rebuild depends on items
        // holding every bubble, even one whose view could not be added.
        items.add(it);
        addBubbleView(it);
        scrollDown();
    }

    private void addBubbleView(final Item it) {
        // Returns before the list exists without drawing anything. The item is still kept in items
        // by addBubble.
        if (listBox == null) return;
        LinearLayout row = Ui.row(this);
        row.setGravity(it.mine ? Gravity.END : Gravity.START);
        row.setPadding(0, Ui.dp(this, 2), 0, Ui.dp(this, 2));

        LinearLayout col = Ui.col(this);
        col.setGravity(it.mine ? Gravity.END : Gravity.START);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        col.setLayoutParams(clp);

        if (!it.mine) {
            // Peer bubbles get a name line. An empty nick, as in the join notice built in
            // handleFrame, shows a default label.
            TextView name = Ui.text(this, it.nick.length() == 0 ? "상대" : it.nick, 11, Ui.TEXT_SUB, false);
            name.setPadding(Ui.dp(this, 4), 0, 0, Ui.dp(this, 2));
            col.addView(name);
        }

        GradientDrawable bub = new GradientDrawable();
        bub.setCornerRadius(Ui.dp(this, 14));
        bub.setColor(it.mine ? Ui.MINE : Ui.OTHER);
        // Peer bubbles get an outline at least one pixel wide, even when the dp conversion rounds
        // down to 0.
        if (!it.mine) bub.setStroke(Math.max(1, Ui.dp(this, 0.8f)), Ui.LINE);

        if (it.file) {
            col.addView(fileBubble(it, bub));
        } else {
            TextView t = Ui.text(this, it.text, 15, it.mine ? Ui.ON_MINE : Ui.TEXT, false);
            t.setBackground(bub);
            t.setPadding(Ui.dp(this, 12), Ui.dp(this, 9), Ui.dp(this, 12), Ui.dp(this, 9));
            t.setTextIsSelectable(true);
            col.addView(t);
        }

        TextView time = Ui.text(this, Fmt.time(it.ts), 10, Ui.TEXT_SUB, false);
        time.setPadding(Ui.dp(this, 4), Ui.dp(this, 2), Ui.dp(this, 4), 0);
        col.addView(time);

        row.addView(col);
        listBox.addView(row);
        // The state line is filled right after the view exists, because fileBubble creates it
        // empty.
        if (it.file) updateFileItem(it);
    }

    private View fileBubble(final Item it, GradientDrawable bub) {
        LinearLayout fb = Ui.row(this);
        fb.setGravity(Gravity.CENTER_VERTICAL);
        fb.setBackground(bub);
        fb.setPadding(Ui.dp(this, 12), Ui.dp(this, 9), Ui.dp(this, 12), Ui.dp(this, 9));

        TextView ic = Ui.text(this, "📄", 22, it.mine ? Ui.ON_MINE : Ui.BLUE, false);
        ic.setPadding(0, 0, Ui.dp(this, 8), 0);
        fb.addView(ic);

        LinearLayout mid = Ui.col(this);
        TextView nm = Ui.text(this, it.name, 13, it.mine ? Ui.ON_MINE : Ui.TEXT, true);
        nm.setMaxLines(1);
        // Middle ellipsis keeps both the start and the end of a long name on one line within the
        // width cap.
        nm.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        nm.setMaxWidth(Ui.dp(this, 190));
        mid.addView(nm);
        it.stateView = Ui.text(this, "", 10, it.mine ? Ui.ON_MINE : Ui.TEXT_SUB, false);
        mid.addView(it.stateView);
        fb.addView(mid);

        // Only received bubbles respond to taps, and a tap opens the save picker only once the
        // file is done and has a stored path.
        if (!it.mine) {
            fb.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (it.done && it.path.length() > 0) saveFile(it);
                }
            });
        }
        return fb;
    }

    /**
     * Checks done first, then progress of 0 or more, then plain size with an optional note. For
     * example, a sending item at progress 42 reads the sending label, "42% · " and the size text.
     * A failed item shows the size, " · " and its note.
     */
    private String fileState(Item it) {
        String size = BtFile.sizeText(it.size);
        if (it.done) {
            return it.mine ? size + " · 보냄" : size + " · 눌러서 저장";
        }
        if (it.progress >= 0) {
            String dir = it.mine ? "보내는 중 " : "받는 중 ";
            return dir + it.progress + "% · " + size;
        }
        return size + (it.note.length() > 0 ? " · " + it.note : "");
    }

    private void updateFileItem(final Item it) {
        // Safe to call before the bubble's view exists or with a null item. In either case nothing
        // is shown.
        if (it == null || it.stateView == null) return;
        it.stateView.setText(fileState(it));
    }

    private void scrollDown() {
        if (scroll == null) return;
        // Posted so the scroll runs after the new row is laid out. Scrolling at once would stop
        // short of the row just added.
        scroll.post(new Runnable() {
            public void run() { scroll.fullScroll(View.FOCUS_DOWN); }
        });
    }

    // ------------------------------------------------------------------
    // Bluetooth permission + listeners
    // ------------------------------------------------------------------

    private void askPermissionThenStart() {
        if (link == null) return;
        if (!link.present()) { setStatus("이 기기에는 블루투스가 없습니다.", true); return; }
        // On Android 12 (API S) and later, BLUETOOTH_CONNECT is a runtime permission. Without it,
        // the request is sent and readyBluetooth waits for onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int p = checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
            if (p != PackageManager.PERMISSION_GRANTED) {
                setStatus("블루투스 권한을 허용해 주세요.", false);
                requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQ_PERM);
                return;
            }
        }
        readyBluetooth();
    }

    private void readyBluetooth() {
        if (link == null) return;
        // When the adapter is off, asks the system to turn it on and continues in onActivityResult
        // with REQ_ENABLE. If that intent cannot start, only the status text guides the user.
        if (!link.enabled()) {
            setStatus("블루투스가 꺼져 있습니다.", true);
            try {
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQ_ENABLE);
            } catch (Throwable ignore) {
                setStatus("블루투스를 켜 주세요 — 설정 › 블루투스", true);
            }
            return;
        }
        // Falls back to a generic label when the adapter reports an empty local name.
        String dn = link.localName().length() > 0 ? link.localName() : "이 기기";
        setStatus("준비됨 · " + dn, false);
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        if (req != REQ_PERM) return;
        // Only the first result is checked, which matches the single permission requested. An
        // empty result array, as when the request is interrupted, counts as denied.
        boolean ok = res != null && res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED;
        if (ok) readyBluetooth();
        else {
            setStatus("권한이 없어 블루투스를 쓸 수 없습니다.", true);
            new AlertDialog.Builder(this)
                    .setTitle("블루투스 권한")
                    .setMessage("블루투스로 대화하려면 [허용]이 필요합니다.\n설정 › 앱 › dW_Bluetalk › 권한 에서 켤 수 있습니다.")
                    .setPositiveButton("확인", null)
                    .show();
        }
    }

    private void startListening() {
        if (link == null) return;
        // When the hardware is missing or powered off, this reroutes to the permission and enable
        // path instead of listening. The user must press the button again afterward.
        if (!link.present() || !link.enabled()) { askPermissionThenStart(); return; }
        link.listen();
    }

    private void pickDevice() {
        if (link == null) return;
        if (!link.present() || !link.enabled()) { askPermissionThenStart(); return; }
        final List<BtLink.Device> bonded = link.bonded();
        // With no bonded devices, explains pairing and offers the system Bluetooth settings
        // instead of a list.
        if (bonded.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle("페어링된 기기가 없습니다")
                    .setMessage("먼저 두 기기를 블루투스에서 페어링해 주세요.\n\n"
                            + "설정 › 블루투스 › 기기 페어링(두 기기 모두에서 확인) 후 다시 눌러 주세요.\n"
                            + "한쪽 폰/PC 는 [이 기기에서 기다리기]를 눌러 두면 됩니다.")
                    .setPositiveButton("확인", null)
                    .setNeutralButton("블루투스 설정 열기", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            try {
                                // Any failure to open the settings screen is swallowed, and the
                                // dialog simply closes.
                                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                            } catch (Throwable ignore) { }
                        }
                    })
                    .show();
            return;
        }
        String[] labels = new String[bonded.size()];
        // Newlines in labels become a separator so each entry stays on one line. A label's index
        // matches its device's index in bonded, which the click handler relies on.
        for (int i = 0; i < bonded.size(); i++) labels[i] = bonded.get(i).label().replace("\n", "  ·  ");
        new AlertDialog.Builder(this)
                .setTitle("붙을 기기 (블루투스)")
                .setItems(labels, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        // Connects to the address at the tapped position. The outcome arrives
                        // later through onState.
                        link.connect(bonded.get(which).address);
                    }
                })
                .setNegativeButton("닫기", null)
                .show();
    }

    private void setStatus(String text, boolean error) {
        // Does nothing before the header has been built.
        if (statusView == null) return;
        statusView.setText(text);
        statusView.setTextColor(error ? 0xFFFFC1C1 : Ui.ON_HEADER_SUB);
    }

    private void showSetup(boolean show) {
        if (setupCard != null) setupCard.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    // ------------------------------------------------------------------
    // Link events
    // ------------------------------------------------------------------

    @Override
    public void onState(String state, String detail) {
        // Called from the link's threads. detail is made non-null before posting, so applyState
        // can call length() on it.
        final String s = state, d = detail == null ? "" : detail;
        ui.post(new Runnable() { public void run() { applyState(s, d); } });
    }

    private void applyState(String state, String detail) {
        // An open link gets its status set, the setup card hidden, a one-time greeting, and any
        // pending shared files sent.
        if (BtLink.S_OPEN.equals(state)) {
            setStatus(detail.length() > 0 ? detail : "연결됨", false);
            showSetup(false);
            if (!sentHi) {
                // sentHi takes the send result, so a failed greeting is tried again on the next
                // open state.
                if (link != null) sentHi = link.send(BtFrame.hi(nick, BuildInfo.VERSION_NAME));
            }
            if (link != null && link.isOpen() && !shareSent) {
                // Pending shares are taken only when the link is really open and nothing was
                // shared yet in this activity.
                List<String> shared = prefs.takePendingShare();
                if (!shared.isEmpty()) {
                    shareSent = true;
                    // Send the pending shared files one after another, off the main thread (sendFile
                    // blocks on the socket).
                    new Thread(new Runnable() { public void run() {
                        // Each file is sent in full, parts and "fend", before the next one starts,
                        // because sendFile blocks this thread.
                        for (String p : shared) sendFile(new File(p));
                    }}, "dwbt-bt-share").start();
                }
            }
        } else if (BtLink.S_LISTENING.equals(state)) {
            // Listening, connecting and drop states clear sentHi, so the next open link greets
            // again.
            sentHi = false;
            setStatus(detail.length() > 0 ? detail : "접속을 기다리는 중…", false);
            showSetup(true);
            if (setupTitle != null) setupTitle.setText("접속을 기다리는 중…");
        } else if (BtLink.S_CONNECTING.equals(state)) {
            sentHi = false;
            setStatus(detail.length() > 0 ? detail : "붙는 중…", false);
            showSetup(true);
        } else if (BtLink.S_OFF.equals(state) || BtLink.S_NO.equals(state)) {
            setStatus(detail, true);
            showSetup(true);
        } else {
            sentHi = false;
            setStatus(detail.length() > 0 ? detail : "끊겼습니다", true);
            showSetup(true);
            if (setupTitle != null) setupTitle.setText("인터넷 없이 대화하기");
        }
    }

    @Override
    public void onFrame(final BtFrame f) {
        // All frame handling, including the fields incoming, incomingItem and sending lookups,
        // runs on the main thread through this post.
        ui.post(new Runnable() { public void run() { handleFrame(f); } });
    }

    private void handleFrame(BtFrame f) {
        // Frames are handled according to their type string. Unknown types are ignored.
        if (f == null) return;
        if ("hi".equals(f.type)) {
            // A "hi" with a blank nick changes nothing on screen.
            if (f.nick != null && f.nick.trim().length() > 0) {
                String peer = f.nick.trim();
                setStatus(peer + " 과 연결됨", false);
                addBubble(new Item(false, "", peer + " 님이 들어왔습니다.", System.currentTimeMillis()));
            }
        } else if ("msg".equals(f.type)) {
            // A timestamp of 0 or less falls back to the local clock.
            addBubble(new Item(false, f.nick, f.text, f.ts > 0 ? f.ts : System.currentTimeMillis()));
        } else if ("file".equals(f.type)) {
            receiveBegin(f);
        } else if ("part".equals(f.type)) {
            receivePart(f);
        } else if ("fend".equals(f.type)) {
            receiveEnd(f);
        } else if ("fok".equals(f.type)) {
            // A "fok" counts for the sent file whose id it names. Replies for unknown, already
            // answered or failed ids are ignored. done is set only here, from the peer's verdict.
            Item sendingItem = sending.remove(f.id);
            if (sendingItem != null) {
                sendingItem.done = f.ok;
                sendingItem.progress = -1;
                sendingItem.note = f.ok ? "" : (f.err.length() > 0 ? "받는 쪽에서 실패: " + f.err : "실패");
                updateFileItem(sendingItem);
                if (!f.ok) toast("상대가 파일을 받지 못했습니다: " + f.err);
            }
        } else if ("fcancel".equals(f.type)) {
            // A cancel counts only when it names the transfer in progress. Otherwise it is
            // ignored.
            if (incoming != null && incoming.id.equals(f.id)) {
                incoming.cancel(f.why);
                if (incomingItem != null) {
                    incomingItem.note = "받기 취소";
                    incomingItem.progress = -1;
                    updateFileItem(incomingItem);
                }
                incoming = null;
                incomingItem = null;
            }
        }
    }

    // ------------------------------------------------------------------
    // Outgoing
    // ------------------------------------------------------------------

    private void sendText() {
        // The draft is cleared and shown as a bubble only after send returns true, so a failed
        // send keeps the text in the box.
        if (input == null) return;
        String text = input.getText().toString();
        if (text.trim().length() == 0) return;
        if (link == null || !link.isOpen()) {
            toast("아직 연결되지 않았습니다. [기다리기] 또는 [기기 고르기]를 먼저 눌러 주세요.");
            return;
        }
        // The id is "m" plus the current time in base 36. For example, 1000 ms gives "mrs".
        String id = "m" + Long.toString(System.currentTimeMillis(), 36);
        long now = System.currentTimeMillis();
        if (!link.send(BtFrame.msg(id, nick, text, now))) {
            toast("보내지 못했습니다 — 연결을 확인해 주세요.");
            return;
        }
        input.setText("");
        addBubble(new Item(true, nick, text, now));
        hideKeyboard();
    }

    private void pickFiles() {
        // Checks for an open link before opening the picker, so no files are copied when there is
        // nothing to send to.
        if (link == null || !link.isOpen()) {
            toast("아직 연결되지 않았습니다. [기다리기] 또는 [기기 고르기]를 먼저 눌러 주세요.");
            return;
        }
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // Tries open-document with multiple selection first. If no chooser can start, it falls
        // back to get-content, which does not ask for multiple selection.
        try {
            startActivityForResult(Intent.createChooser(i, "보낼 파일 고르기"), REQ_FILES);
        } catch (Exception e) {
            Intent g = new Intent(Intent.ACTION_GET_CONTENT);
            g.addCategory(Intent.CATEGORY_OPENABLE);
            g.setType("*/*");
            startActivityForResult(Intent.createChooser(g, "보낼 파일 고르기"), REQ_FILES);
        }
    }

    private void sendPickedFiles(final List<Uri> uris) {
        // One worker thread handles the URIs in order. It names each one, copies it into the
        // cache, and sends it through sendFile. An unreadable URI gets a toast and is skipped.
        new Thread(new Runnable() {
            public void run() {
                for (final Uri uri : uris) {
                    String name = Down.displayName(BtActivity.this, uri);
                    // A missing or blank display name becomes a default label before the copy.
                    if (name == null || name.trim().length() == 0) name = "파일";
                    final String shown = name;
                    final File f = Down.copyToCache(BtActivity.this, uri, shown);
                    if (f == null) {
                        ui.post(new Runnable() {
                            public void run() { toast("파일을 읽지 못했습니다: " + shown); }
                        });
                        continue;
                    }
                    sendFile(f);
                }
            }
        }, "dwbt-bt-sendfile").start();
    }

    /**
     * Runs on a worker thread, and every view update is posted. The order is size limit, then link
     * check, then registering the id in sending before the "file" frame, so an early "fok" can
     * still match.
     */
    private void sendFile(final File f) {
        if (f == null || !f.isFile()) return;
        // Oversized files are refused before any frame goes out, and the toast quotes both the
        // limit and the file's size.
        if (BtFile.tooBig(f.length())) {
            ui.post(new Runnable() {
                public void run() {
                    toast("블루투스로는 " + BtFile.sizeText(BtFile.MAX)
                            + "까지 보낼 수 있습니다 (" + BtFile.sizeText(f.length())
                            + "). 큰 파일은 인터넷 대화방에서 보내 주세요.");
                }
            });
            return;
        }
        if (link == null || !link.isOpen()) {
            ui.post(new Runnable() {
                public void run() { toast("연결이 끊겨 파일을 보내지 못했습니다."); }
            });
            return;
        }
        String name = f.getName();
        // The id is "f" plus base-36 time, a prefix distinct from the "m" of text ids.
        String id = "f" + Long.toString(System.currentTimeMillis(), 36);
        // The hash is computed once here, so the "file" and "fend" frames carry the same value.
        String sha = BtFile.sha256(f);
        final Item item = Item.file(true, nick, name, f.length(), System.currentTimeMillis());
        item.path = f.getAbsolutePath();
        item.progress = 0;
        sending.put(id, item);
        // The bubble is posted while this thread keeps changing the item's fields. Each change
        // reaches the screen through a later updateFileItem post.
        ui.post(new Runnable() { public void run() { addBubble(item); scrollDown(); updateFileItem(item); } });

        if (!link.send(BtFrame.file(id, nick, name, f.length(), sha, System.currentTimeMillis()))) {
            failSend(item);
            return;
        }
        // total is the number of chunks. The loop sends them in order with seq 0 to total-1.
        int total = BtFile.parts(f.length());
        try {
            for (int i = 0; i < total; i++) {
                byte[] d = BtFile.readChunk(f, i);
                if (!link.send(BtFrame.part(id, i, BtFile.b64(d)))) { failSend(item); return; }
                // Progress is posted on every fourth part and on the last. For example, with total
                // 10, posts follow parts 0, 4, 8 and 9, showing 10%, 50%, 90% and 100%.
                if (i % 4 == 0 || i == total - 1) {
                    item.progress = (int) Math.min(100, Math.round((i + 1) * 100.0 / total));
                    ui.post(new Runnable() { public void run() { updateFileItem(item); } });
                }
                // Sleeps 3 ms after each part. An interrupt during the sleep lands in the catch
                // and fails the item.
                Thread.sleep(3);
            }
            // After "fend" the item is left not done and waits for the peer's "fok". A "fend" that
            // cannot be sent fails the item, since no "fok" will come.
            if (!link.send(BtFrame.fend(id, f.length(), sha))) { failSend(item); return; }
            item.progress = -1;
            item.note = "상대 확인 기다리는 중";
        } catch (Exception e) { failSend(item); return; }
        // Shows the waiting note. The final verdict comes only from a "fok" in handleFrame.
        ui.post(new Runnable() { public void run() { updateFileItem(item); } });
    }

    /**
     * Drops the item from sending so a late "fok" for its id is ignored.
     */
    private void failSend(final Item item) {
        // Removes the item by value, because the caller holds the item and not its id. It may run
        // on a worker thread, so only the view work is posted.
        item.progress = -1;
        item.note = "보내지 못했습니다";
        sending.values().remove(item);
        ui.post(new Runnable() {
            public void run() {
                updateFileItem(item);
                toast("파일을 보내지 못했습니다 — 연결을 확인해 주세요.");
            }
        });
    }

    // ------------------------------------------------------------------
    // Incoming
    // ------------------------------------------------------------------

    private void receiveBegin(BtFrame f) {
        // An unfinished transfer is cancelled before the new one replaces it, and its bubble says so.
        if (incoming != null) {
            incoming.cancel("새 파일이 와서 그만 받습니다");
            if (incomingItem != null) {
                incomingItem.note = "받기 취소";
                incomingItem.progress = -1;
                updateFileItem(incomingItem);
            }
        }
        // Received files go under the cache's bt folder. When begin fails, the sender gets a
        // negative "fok" for that id at once.
        incoming = new BtFile.In();
        File dir = new File(getCacheDir(), "bt");
        if (!incoming.begin(dir, f.id, f.name, f.size, f.sha)) {
            toast("파일을 받을 수 없습니다: " + incoming.error);
            link.send(BtFrame.fok(f.id, false, incoming.error));
            incoming = null;
            return;
        }
        // The bubble uses incoming.name as begin left it, not the frame's name field.
        incomingItem = Item.file(false, f.nick, incoming.name, f.size,
                f.ts > 0 ? f.ts : System.currentTimeMillis());
        // The stored path is what saveFile later copies from.
        incomingItem.path = incoming.file.getAbsolutePath();
        incomingItem.progress = 0;
        addBubble(incomingItem);
    }

    private void receivePart(BtFrame f) {
        // Parts are ignored when no transfer is in progress or when their id differs from the
        // current one.
        if (incoming == null) return;
        if (!incoming.id.equals(f.id)) return;
        // A rejected part ends the transfer in this order: cancel, mark the bubble, send a
        // negative "fok", clear the state, then show a toast.
        if (!incoming.part(f.seq, f.data)) {
            String error = incoming.error;
            incoming.cancel(error);
            if (incomingItem != null) {
                incomingItem.progress = -1;
                incomingItem.note = "받지 못했습니다";
                updateFileItem(incomingItem);
            }
            link.send(BtFrame.fok(f.id, false, error));
            incoming = null;
            incomingItem = null;
            toast("파일을 받지 못했습니다: " + error);
            return;
        }
        if (incomingItem != null) {
            // The bar shows BtFile.In's own percent, not a count kept here.
            incomingItem.progress = incoming.percent();
            updateFileItem(incomingItem);
        }
    }

    private void receiveEnd(BtFrame f) {
        // A "fend" that matches nothing still gets a negative "fok", so the sender's item leaves
        // its waiting state.
        if (incoming == null || !incoming.id.equals(f.id)) {
            link.send(BtFrame.fok(f.id, false, "받는 중이 아니었습니다"));
            return;
        }
        // finish returns an empty string on success. That emptiness is the single test for the
        // reply, the done flag, the note and the toast.
        String error = incoming.finish();
        link.send(BtFrame.fok(f.id, error.length() == 0, error));
        if (incomingItem != null) {
            incomingItem.progress = -1;
            incomingItem.done = error.length() == 0;
            incomingItem.note = error.length() == 0 ? "" : error;
            updateFileItem(incomingItem);
        }
        if (error.length() > 0) toast("받은 파일이 온전하지 않습니다: " + error);
        else toast("파일을 받았습니다 — 말풍선을 누르면 저장할 폴더를 고릅니다.");
        // Clearing both fields lets the next "file" frame start without cancelling anything.
        incoming = null;
        incomingItem = null;
    }

    private void saveFile(final Item it) {
        // Opens a create-document picker with a type and title derived from the file name.
        if (it == null || it.path.length() == 0) return;
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        String mime = Fmt.mimeOf(it.name);
        // A null or empty MIME type falls back to accepting any type.
        i.setType(mime == null || mime.length() == 0 ? "*/*" : mime);
        i.putExtra(Intent.EXTRA_TITLE, Fmt.safeName(it.name));
        try {
            // pendingSave is set before the picker starts and cleared again if it cannot start, so
            // no stale item waits for a result.
            pendingSave = it;
            startActivityForResult(i, REQ_SAVE_AS);
        } catch (Exception e) {
            pendingSave = null;
            toast("저장 위치를 고를 수 없습니다.");
        }
    }

    private void saveTo(final Item it, final Uri out) {
        // Copies the cached file to the chosen URI on a worker thread in 64 KiB chunks. Mode "wt"
        // truncates whatever the target already held.
        new Thread(new Runnable() {
            public void run() {
                String err = "";
                InputStream in = null;
                OutputStream os = null;
                try {
                    in = new FileInputStream(new File(it.path));
                    os = getContentResolver().openOutputStream(out, "wt");
                    // A null output stream is reported as an error instead of throwing.
                    if (os == null) {
                        err = "저장하지 못했습니다 — 다시 시도해 주세요.";
                    } else {
                        byte[] buf = new byte[64 * 1024];
                        int n;
                        while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                        os.flush();
                    }
                } catch (Exception e) {
                    err = "저장하지 못했습니다: " + e.getMessage();
                } finally {
                    // Both streams are closed whether or not the copy failed, and close errors are
                    // ignored.
                    try { if (os != null) os.close(); } catch (Exception ignore) { }
                    try { if (in != null) in.close(); } catch (Exception ignore) { }
                }
                final String fin = err;
                ui.post(new Runnable() {
                    public void run() {
                        // On success, shows the saved name and tries to open the file. A failure
                        // to open is ignored.
                        if (fin.length() > 0) { toast(fin); return; }
                        toast("저장했습니다: " + Down.displayName(BtActivity.this, out));
                        try { Down.open(BtActivity.this, out, Fmt.mimeOf(it.name)); } catch (Throwable ignore) { }
                    }
                });
            }
        }, "dwbt-bt-save").start();
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_ENABLE) {
            // After the enable request, checks the adapter again instead of trusting the result
            // code.
            if (link != null && !link.enabled()) setStatus("블루투스가 꺼져 있습니다. 켠 뒤 다시 눌러 주세요.", true);
            else readyBluetooth();
            return;
        }
        if (req == REQ_FILES) {
            if (res != RESULT_OK || data == null) return;
            List<Uri> uris = new ArrayList<>();
            // Multiple selection returns its URIs in ClipData, while a single pick may only set
            // getData. Both cases are handled.
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    Uri u = clip.getItemAt(i).getUri();
                    if (u != null) uris.add(u);
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            if (!uris.isEmpty()) sendPickedFiles(uris);
            return;
        }
        if (req == REQ_SAVE_AS) {
            // pendingSave is cleared before the checks, so a cancelled picker leaves nothing
            // behind.
            Item it = pendingSave;
            pendingSave = null;
            if (res != RESULT_OK || data == null || data.getData() == null || it == null) return;
            saveTo(it, data.getData());
        }
    }

    // ------------------------------------------------------------------
    // Menu
    // ------------------------------------------------------------------

    private void showMenu() {
        String[] items = new String[]{
                "이 기기에서 기다리기",
                "기기 고르기 (페어링된 기기)",
                prefs.dark() ? "밝은 화면으로" : "다크 모드로",
                "연결 끊기",
                "설명 보기"
        };
        new AlertDialog.Builder(this)
                .setTitle("블루투스 오프라인")
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        // Indices follow the order of the array above. Any index past 3 shows the
                        // help dialog.
                        if (which == 0) startListening();
                        else if (which == 1) pickDevice();
                        else if (which == 2) toggleDark();
                        else if (which == 3) disconnect();
                        else showHelp();
                    }
                })
                .show();
    }

    private void showHelp() {
        new AlertDialog.Builder(this)
                .setTitle("블루투스 오프라인 설명")
                .setMessage("· 인터넷(Wi-Fi·데이터) 없이 블루투스로만 대화합니다. 약 10m 안.\n"
                        + "· 두 기기를 먼저 블루투스에서 페어링해 주세요.\n"
                        + "· 한쪽은 [이 기기에서 기다리기], 다른 쪽은 [기기 고르기]로 붙입니다.\n"
                        + "· 폰↔폰, 폰↔PC(dW_Bluetalk Windows 판) 모두 됩니다.\n"
                        + "· 글자와 파일(한 개 20MB까지)을 주고받습니다. 📎로 파일을 고르고, 받은 파일은 말풍선을 눌러 저장합니다.\n"
                        + "· 연결은 앱을 나가면 끊깁니다(다시 붙으면 됩니다).")
                .setPositiveButton("확인", null)
                .show();
    }

    private void disconnect() {
        // Closes the link and restores the setup card. Later state callbacks from the link may
        // still replace this status.
        if (link != null) link.close();
        setStatus("연결을 끊었습니다.", false);
        showSetup(true);
        if (setupTitle != null) setupTitle.setText("인터넷 없이 대화하기");
    }

    private void toggleDark() {
        // Flips and stores the mode, rebuilds every view from items, then restores the header and
        // setup state, since the new views start at their defaults.
        boolean v = !prefs.dark();
        prefs.setDark(v);
        Ui.applyTheme(v);
        setTheme(v ? R.style.AppTheme_Dark : R.style.AppTheme);
        buildUi();
        // Reusing applyState also rechecks sentHi and shareSent, so it greets again only if the
        // earlier greeting failed, and shares are never sent twice.
        if (link != null && link.isOpen()) applyState(BtLink.S_OPEN, "연결됨");
        else {
            // Without an enabled adapter the status is shown as an error, and a null link counts
            // the same way.
            String s = link != null && link.enabled() ? "준비됨" : "블루투스를 켜 주세요.";
            setStatus(s, link == null || !link.enabled());
        }
        toast(v ? "다크 모드로 바꿨습니다." : "밝은 화면으로 바꿨습니다.");
    }

    /**
     * Every message uses the long duration.
     */
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Does nothing when the input method service or the input field is unavailable.
        if (imm != null && input != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The link is closed when the activity is destroyed, so a connection never outlives this
        // screen.
        if (link != null) link.close();
    }

    @Override
    public void onBackPressed() { finish(); }
}
