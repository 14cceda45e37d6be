/*
 * ChatClient callbacks arrive on background threads and are posted through the main-thread Handler
 * ui. Each shown message is a Msg kept in messages, and identity maps tie it to its row, text
 * view, note line and avatar; removeBubble clears all of these together. Sends made while not
 * connected become SendQueue jobs, refreshed by a one-second tick and flushed by afterWelcome.
 * Upload and download threads report back through ui.post. Search keeps indexes into messages and
 * highlights the matches in the text views.
 */
package com.dw.bluetalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat room. It runs one ChatClient for the extras server, room, pass and nick and shows its
 * messages as bubbles. Attachments go to the relay (or to Google Drive when they are over the
 * relay's limit), stickers and search work over the shown messages, and what is sent while the
 * room is not connected waits in a SendQueue.
 */
public class ChatActivity extends Activity implements ChatClient.Listener {
    /**
     * These request codes tell the two picker results apart. REQ_PHOTO_STICKER makes every picked
     * file go out with the photo-sticker text.
     */
    private static final int REQ_FILES = 4401;
    private static final int REQ_PHOTO_STICKER = 4402;

    /**
     * Listener callbacks and worker threads post through this handler, so view and map changes
     * happen on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private Prefs prefs;
    private AvatarStore avatars;
    private ChatClient client;
    private String server, room, nick;
    /**
     * sharesTaken makes afterWelcome take the pending shared files once, even if a welcome arrives
     * again after a reconnect.
     */
    private boolean share, sharesTaken;

    // messages in list order, and the views that show them
    private final List<Msg> messages = new ArrayList<>();
    /**
     * Identity maps key on the Msg object itself, so two messages with equal contents still keep
     * separate views.
     */
    private final Map<Msg, View> rows = new IdentityHashMap<>();
    private final Map<Msg, TextView> textViews = new IdentityHashMap<>();
    private final Map<Msg, TextView> notes = new IdentityHashMap<>();
    private final Map<Msg, ImageView> avatarViews = new IdentityHashMap<>();
    /** Local files behind my own attachment bubbles, and files downloaded by id. */
    private final Map<Msg, File> localFiles = new IdentityHashMap<>();
    /**
     * Keyed by file id, so every bubble for the same file reuses one downloaded copy.
     */
    private final Map<String, File> downloaded = new HashMap<>();
    /** My uploaded attachments waiting for the relay's echo, by file id. */
    private final Map<String, Msg> echoes = new HashMap<>();

    private final SendQueue queue = new SendQueue();
    /**
     * Jobs that waited too long leave the queue and come back only through a retry tap.
     */
    private final List<SendQueue.Job> gaveUp = new ArrayList<>();
    /**
     * A single Runnable lets removeCallbacks cancel the pending tick before a new one is posted,
     * so only one tick is pending at a time.
     */
    private final Runnable queueTick = new Runnable() { public void run() { tickQueue(); } };

    // views
    private ScrollView scroll;
    private LinearLayout listBox, searchBar, stickerPanel;
    private TextView stateView, membersView, signalView, retryView, counterView;
    private EditText input, searchInput;

    // search state
    private List<Integer> hits = new ArrayList<>();
    private int hit = -1;

    /**
     * The theme is set before buildUi so the views are created with it. The views exist before the
     * client starts, because every callback writes into them.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = new Prefs(this);
        Ui.applyTheme(prefs.dark());
        setTheme(prefs.dark() ? R.style.AppTheme_Dark : R.style.AppTheme);
        avatars = new AvatarStore(this, prefs);
        Intent it = getIntent();
        server = it.getStringExtra("server");
        room = it.getStringExtra("room");
        nick = it.getStringExtra("nick");
        share = it.getBooleanExtra("share", false);
        buildUi();
        client = new ChatClient(server, room, it.getStringExtra("pass"), nick, this);
        // The avatar goes into the join URL: a colour code, or the photo id uploaded for this room.
        client.setAvatar(prefs.avatarName(room));
        client.start();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Removing the tick stops queue updates from running against a finished screen.
        ui.removeCallbacks(queueTick);
        if (client != null) client.close();
        Stickers.clearCache();
    }

    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Stickers.trim();
    }

    // ---------------- screen ----------------

    private void buildUi() {
        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(Ui.BG);
        root.setFitsSystemWindows(true);
        root.addView(header());
        root.addView(searchBar());

        scroll = new ScrollView(this);
        listBox = Ui.col(this);
        listBox.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 10));
        scroll.addView(listBox, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the message list all the space left between the header and
        // search bar above and the sticker panel and input bar below.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        stickerPanel = Ui.col(this);
        stickerPanel.setBackgroundColor(Ui.CARD);
        stickerPanel.setVisibility(View.GONE);
        root.addView(stickerPanel);
        root.addView(inputBar());
        setContentView(root);
    }

    private View header() {
        LinearLayout h = Ui.row(this);
        h.setGravity(Gravity.CENTER_VERTICAL);
        h.setPadding(Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
        h.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Ui.HEADER_A, Ui.HEADER_B}));
        TextView back = headerButton("‹", "뒤로", 30);
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        h.addView(back);

        LinearLayout title = Ui.col(this);
        title.addView(Ui.text(this, room, 16, Ui.ON_HEADER, true));
        stateView = Ui.text(this, "연결하는 중…", 11, Ui.ON_HEADER_SUB, false);
        title.addView(stateView);
        membersView = Ui.text(this, "", 11, Ui.ON_HEADER_SUB, false);
        membersView.setSingleLine(true);
        title.addView(membersView);
        // Shows the unknown-signal text in the fair colour until the first onSignal.
        signalView = Ui.text(this, SignalPlan.text(SignalPlan.UNKNOWN), 10, SignalPlan.color(SignalPlan.LEVEL_FAIR), false);
        title.addView(signalView);
        h.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        retryView = Ui.text(this, "지금 다시", 12, Ui.ON_HEADER, true);
        retryView.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6));
        retryView.setBackground(Ui.roundStroke(0x22FFFFFF, Ui.ON_HEADER, 12, this, 0.8f));
        retryView.setVisibility(View.GONE);
        // The retry button is shown only while the state is "closed"; see onState.
        retryView.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { client.retryNow(); } });
        h.addView(retryView);

        TextView find = headerButton("🔍", "대화 검색", 18);
        find.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openSearch(); } });
        h.addView(find);
        return h;
    }

    private TextView headerButton(String label, String description, float sp) {
        TextView t = Ui.text(this, label, sp, Ui.ON_HEADER, false);
        t.setGravity(Gravity.CENTER);
        t.setContentDescription(description);
        t.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 42)));
        return t;
    }

    private View searchBar() {
        searchBar = Ui.row(this);
        searchBar.setGravity(Gravity.CENTER_VERTICAL);
        searchBar.setBackgroundColor(Ui.CARD);
        searchBar.setPadding(Ui.dp(this, 8), Ui.dp(this, 4), Ui.dp(this, 8), Ui.dp(this, 4));
        searchBar.setVisibility(View.GONE);
        searchInput = field("대화에서 찾기");
        searchInput.setSingleLine(true);
        searchInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { runSearch(); }
        });
        searchBar.addView(searchInput, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        counterView = Ui.text(this, SearchPlan.counter(-1, 0), 12, Ui.TEXT_SUB, true);
        counterView.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 4), 0);
        searchBar.addView(counterView);
        String[] labels = {"▲", "▼", "✕"};
        for (int i = 0; i < labels.length; i++) {
            // which is a final copy of i for the listener: 0 (▲) steps backward, 1 (▼) steps
            // forward, 2 (✕) closes the search.
            final int which = i;
            TextView b = Ui.text(this, labels[i], 16, Ui.BLUE, true);
            b.setPadding(Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 6));
            b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                if (which == 2) closeSearch(); else stepSearch(which == 1);
            }});
            searchBar.addView(b);
        }
        return searchBar;
    }

    private View inputBar() {
        LinearLayout bar = Ui.row(this);
        bar.setGravity(Gravity.BOTTOM);
        bar.setPadding(Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 8));
        bar.setBackgroundColor(Ui.CARD);
        TextView attach = Ui.text(this, "📎", 19, Ui.BLUE, false);
        attach.setContentDescription("파일 보내기");
        attach.setPadding(Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8));
        // The attach button accepts any type and allows several files at once.
        attach.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pick(REQ_FILES, "*/*", true); } });
        bar.addView(attach);
        TextView sticker = Ui.text(this, "😊", 19, Ui.BLUE, false);
        sticker.setContentDescription("스티커");
        sticker.setPadding(Ui.dp(this, 4), Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8));
        sticker.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { toggleStickers(); } });
        bar.addView(sticker);
        input = field("메시지");
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setMaxLines(4);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        ilp.setMargins(0, 0, Ui.dp(this, 6), 0);
        bar.addView(input, ilp);
        TextView send = Ui.text(this, "전송", 14, 0xFFFFFFFF, true);
        send.setGravity(Gravity.CENTER);
        send.setPadding(Ui.dp(this, 16), Ui.dp(this, 11), Ui.dp(this, 16), Ui.dp(this, 11));
        send.setBackground(Ui.round(Ui.BLUE, 20, this));
        send.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { sendText(); } });
        bar.addView(send);
        return bar;
    }

    private EditText field(String hint) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setTextSize(15);
        e.setTextColor(Ui.TEXT);
        e.setHintTextColor(Ui.HINT);
        e.setBackground(Ui.roundStroke(Ui.FIELD, Ui.LINE, 20, this, 0.8f));
        e.setPadding(Ui.dp(this, 14), Ui.dp(this, 9), Ui.dp(this, 14), Ui.dp(this, 9));
        return e;
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }

    // ---------------- ChatClient.Listener (background threads) ----------------

    @Override public void onState(final String state, final String detail) {
        // detail always replaces the state line. The retry button shows only for "closed", and
        // "auth_error" also opens a dialog with the same detail.
        ui.post(new Runnable() { public void run() {
            stateView.setText(detail);
            retryView.setVisibility("closed".equals(state) ? View.VISIBLE : View.GONE);
            if ("auth_error".equals(state)) {
                new AlertDialog.Builder(ChatActivity.this).setTitle("들어갈 수 없습니다")
                        .setMessage(detail).setPositiveButton("확인", null).show();
            }
        }});
    }

    @Override public void onWelcome(Map<String, Object> welcome) {
        // The welcome map is not read here. afterWelcome runs on the main thread.
        ui.post(new Runnable() { public void run() { afterWelcome(); } });
    }

    @Override public void onMessage(final Msg m) {
        ui.post(new Runnable() { public void run() { receive(m); } });
    }

    @Override public void onDelete(final String id) {
        ui.post(new Runnable() { public void run() {
            // Loops over a copy because removeBubble removes from messages. Every bubble with that
            // id is removed, not just the first.
            for (Msg m : new ArrayList<>(messages)) if (id.equals(m.id)) removeBubble(m);
        }});
    }

    @Override public void onPresence(final int count, final String list) {
        ui.post(new Runnable() { public void run() { membersView.setText(count + "명 · " + list); } });
    }

    @Override public void onProfile(final String cid, final String av, final String who) {
        // Updates every shown message from that cid. An empty who keeps the old nick. Only
        // messages with an avatar view, which are other people's messages, get their picture
        // redrawn.
        ui.post(new Runnable() { public void run() {
            for (Msg m : messages) {
                if (!cid.equals(m.cid)) continue;
                m.av = av;
                if (who.length() > 0) m.nick = who;
                ImageView iv = avatarViews.get(m);
                if (iv != null) avatars.fill(iv, m.av, m.nick, 34);
            }
        }});
    }

    @Override public void onServerError(final String code) {
        ui.post(new Runnable() { public void run() { toast(code); } });
    }

    @Override public void onSignal(final int level, final boolean lost) {
        ui.post(new Runnable() { public void run() {
            signalView.setText(SignalPlan.text(level, lost));
            signalView.setTextColor(SignalPlan.color(SignalPlan.level(level, lost)));
        }});
    }

    private void afterWelcome() {
        // The session is set first so the avatar upload below has the new token.
        avatars.setSession(server, client.token());
        // The photo is uploaded only when photo avatars are on, a local photo exists, and it is
        // not yet uploaded for this room. The returned avatar then goes to the client.
        if (prefs.usesPhoto() && avatars.hasLocalPhoto() && !prefs.avatarUploadedFor(room)) {
            avatars.uploadMyPhoto(room, new AvatarStore.Done() { public void onDone(String avatar, String error) {
                if (error.length() > 0) toast(error);
                else if (avatar.length() > 0) client.setAvatar(avatar);
            }});
        }
        // What waited while the room was not connected goes out in order.
        for (SendQueue.Job j : queue.takeAll()) deliver(j);
        // Shared files are sent after the queue is flushed. Paths that are no longer files are
        // skipped, and the toast appears only when the screen was opened from a share.
        if (!sharesTaken) {
            sharesTaken = true;
            List<String> paths = prefs.takePendingShare();
            if (share && !paths.isEmpty()) toast("공유한 파일 " + paths.size() + "개를 보냅니다.");
            for (String p : paths) {
                File f = new File(p);
                if (f.isFile()) sendFile(f, f.getName(), "");
            }
        }
    }

    // ---------------- bubbles ----------------

    private void receive(Msg m) {
        // A message whose file id is in echoes is the relay's copy of my own upload. It replaces
        // my local bubble, and the entry is removed so a later copy is not matched.
        Msg local = m.file == null ? null : echoes.remove(m.file.id);
        if (local != null) {
            // My uploaded copy moves into the share root, where it can be opened like a download.
            File f = localFiles.remove(local);
            // The sent file is moved into the share root and recorded in downloaded, so tapping
            // the relay's bubble opens it without downloading. If the rename fails, the original
            // path is kept.
            File shared = new File(DwFileProvider.dirOf(this), f.getName());
            downloaded.put(m.file.id, f.renameTo(shared) ? shared : f);
            removeBubble(local);
        }
        addBubble(m);
    }

    private void addBubble(final Msg m) {
        // The message is added to messages first so search indexes match the bubble order.
        messages.add(m);
        LinearLayout row = Ui.row(this);
        row.setGravity(m.mine ? Gravity.END : Gravity.START);
        row.setPadding(0, Ui.dp(this, 3), 0, Ui.dp(this, 3));
        // Only other people's messages get an avatar and a nick line; "?" is shown when the nick
        // is empty. My own messages are aligned to the end.
        if (!m.mine) {
            ImageView av = new ImageView(this);
            LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(Ui.dp(this, 34), Ui.dp(this, 34));
            alp.setMargins(0, 0, Ui.dp(this, 6), 0);
            av.setLayoutParams(alp);
            avatars.fill(av, m.av, m.nick, 34);
            avatarViews.put(m, av);
            row.addView(av);
        }
        LinearLayout col = Ui.col(this);
        col.setGravity(m.mine ? Gravity.END : Gravity.START);
        if (!m.mine) col.addView(Ui.text(this, m.nick.length() == 0 ? "?" : m.nick, 11, Ui.TEXT_SUB, false));
        View body = body(m);
        body.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) { askDelete(m); return true; }
        });
        col.addView(body);
        // A timestamp of 0 or less falls back to the current time.
        TextView time = Ui.text(this, Fmt.time(m.ts > 0 ? m.ts : System.currentTimeMillis()), 10, Ui.TEXT_SUB, false);
        time.setPadding(Ui.dp(this, 4), Ui.dp(this, 2), Ui.dp(this, 4), 0);
        col.addView(time);
        row.addView(col);
        rows.put(m, row);
        listBox.addView(row);
        // Posted so the scroll happens after the new row is laid out.
        scroll.post(new Runnable() { public void run() { scroll.fullScroll(View.FOCUS_DOWN); } });
    }

    private View body(final Msg m) {
        // The body is chosen in order. A sticker token with no attachment shows an animated
        // sticker. An attachment carrying the photo-sticker text shows a photo sticker. Plain text
        // gets a bubble. Anything else becomes a file or Drive card, where Drive takes precedence
        // for the name and size.
        StickerPack.Item item = m.file == null && m.drive == null ? StickerPack.byToken(m.text) : null;
        if (item != null) return Stickers.animated(this, item, 96);
        if (m.file != null && StickerPack.photoStickerText().equals(m.text)) return photoSticker(m);
        GradientDrawable bub = new GradientDrawable();
        bub.setCornerRadius(Ui.dp(this, 14));
        bub.setColor(m.mine ? Ui.MINE : Ui.OTHER);
        if (!m.mine) bub.setStroke(Math.max(1, Ui.dp(this, 0.8f)), Ui.LINE);
        int fg = m.mine ? Ui.ON_MINE : Ui.TEXT;
        if (m.file == null && m.drive == null) {
            TextView t = Ui.text(this, m.text, 15, fg, false);
            t.setBackground(bub);
            t.setPadding(Ui.dp(this, 12), Ui.dp(this, 9), Ui.dp(this, 12), Ui.dp(this, 9));
            t.setMaxWidth(Ui.dp(this, 260));
            textViews.put(m, t);
            // enqueue adds the job before addBubble, so a queued text gets a column with a note
            // under it. tickQueue later finds that column as the note's parent.
            if (queue.contains(m)) {
                LinearLayout waiting = Ui.col(this);
                waiting.addView(t);
                waiting.addView(note(m, SendQueue.waitingNote(0), Ui.TEXT_SUB));
                return waiting;
            }
            return t;
        }
        LinearLayout fb = Ui.col(this);
        fb.setBackground(bub);
        fb.setPadding(Ui.dp(this, 12), Ui.dp(this, 9), Ui.dp(this, 12), Ui.dp(this, 9));
        String name = m.drive != null ? m.drive.name : m.file.name;
        TextView nm = Ui.text(this, (m.drive != null ? "☁ " : "📄 ") + name, 13, fg, true);
        nm.setMaxWidth(Ui.dp(this, 220));
        fb.addView(nm);
        long size = m.drive != null ? m.drive.size : m.file.size;
        fb.addView(note(m, BtFile.sizeText(size) + (m.drive != null ? " · 구글 드라이브" : ""), fg));
        fb.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { tapFile(m); } });
        return fb;
    }

    private TextView note(Msg m, String text, int color) {
        TextView t = Ui.text(this, text, 10, color, false);
        // Each message keeps at most one note. A newer note for the same message replaces the
        // entry that setNote updates.
        notes.put(m, t);
        return t;
    }

    private void setNote(Msg m, String text) {
        TextView t = notes.get(m);
        if (t != null) t.setText(text);
    }

    private View photoSticker(final Msg m) {
        // Uses my own source file, or an earlier download by id. Otherwise a 160 dp spacer holds
        // the place until fetch completes and swaps in the photo.
        File local = localFiles.get(m);
        if (local == null) local = downloaded.get(m.file.id);
        final FrameLayout box = new FrameLayout(this);
        if (local != null) {
            box.addView(Stickers.photo(this, local.getAbsolutePath(), 160));
        } else {
            box.addView(Stickers.spacer(this, 160));
            fetch(m, new Runnable() { public void run() {
                box.removeAllViews();
                box.addView(Stickers.photo(ChatActivity.this, downloaded.get(m.file.id).getAbsolutePath(), 160));
            }});
        }
        box.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { tapFile(m); } });
        return box;
    }

    private void removeBubble(Msg m) {
        messages.remove(m);
        View row = rows.remove(m);
        if (row != null) listBox.removeView(row);
        textViews.remove(m);
        notes.remove(m);
        avatarViews.remove(m);
        // Search is run again because hits are indexes into messages, and they shift after a
        // removal.
        if (searchBar.getVisibility() == View.VISIBLE) runSearch();
    }

    private void askDelete(final Msg m) {
        // An unsent message is one still in the queue or one that was given up. Only my own
        // messages can be deleted. My messages with no id that are not waiting, such as an upload
        // placeholder, are ignored.
        final boolean waiting = queue.contains(m) || jobOf(m) != null;
        if (!m.mine || (m.id.length() == 0 && !waiting)) return;
        new AlertDialog.Builder(this).setTitle("메시지 지우기")
                .setMessage(waiting ? "보내지 않은 메시지를 지울까요?" : "이 메시지를 모두에게서 지울까요?")
                .setPositiveButton("지우기", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    if (waiting) {
                        queue.remove(m);
                        // When jobOf returns null, removing null from the list changes nothing.
                        gaveUp.remove(jobOf(m));
                        removeBubble(m);
                    } else if (!client.delete(m.id)) {
                        toast("연결되지 않아 지우지 못했습니다.");
                    }
                }})
                .setNegativeButton("취소", null).show();
    }

    private SendQueue.Job jobOf(Msg m) {
        // Compares by reference, matching the identity maps.
        for (SendQueue.Job j : gaveUp) if (j.msg == m) return j;
        return null;
    }

    // ---------------- sending ----------------

    private void sendText() {
        String text = input.getText().toString();
        // Whitespace-only input is ignored. The text itself is sent untrimmed.
        if (text.trim().length() == 0) return;
        input.setText("");
        say(text);
    }

    /** Says text in the room now, or puts it in the queue while the room is not connected. */
    private void say(String text) {
        // The text is queued when the room is closed, and also when say reports failure on an open
        // room.
        if (client.isOpen() && client.say(text)) return;
        Msg m = localMsg();
        m.text = text;
        enqueue(new SendQueue.Job(m, null, null, null, null));
    }

    private Msg localMsg() {
        Msg m = new Msg();
        m.mine = true;
        m.nick = nick;
        m.ts = System.currentTimeMillis();
        return m;
    }

    private void enqueue(SendQueue.Job job) {
        queue.add(job);
        // The bubble is added after queue.add so body sees the job as queued and adds the waiting
        // note. The tick then restarts one second out.
        addBubble(job.msg);
        setNote(job.msg, SendQueue.waitingNote(0));
        ui.removeCallbacks(queueTick);
        ui.postDelayed(queueTick, 1000);
    }

    private void tickQueue() {
        // With an empty queue the tick is not posted again, which stops it.
        if (queue.isEmpty()) return;
        long now = System.currentTimeMillis();
        // When SendQueue decides the wait is over, every job moves to gaveUp, gets the gave-up
        // note, and its bubble becomes a retry button. The tick stops until something is queued
        // again.
        if (queue.gaveUp(now)) {
            for (SendQueue.Job j : queue.takeAll()) {
                gaveUp.add(j);
                setNote(j.msg, SendQueue.gaveUpNote());
                // The note's parent is the waiting column for text, or the file card for
                // attachments.
                View body = notes.get(j.msg) == null ? null : (View) notes.get(j.msg).getParent();
                if (body != null) body.setOnClickListener(retry(j));
            }
            return;
        }
        for (SendQueue.Job j : queue.snapshot()) setNote(j.msg, SendQueue.waitingNote(queue.waitedMs(now)));
        ui.postDelayed(queueTick, 1000);
    }

    private View.OnClickListener retry(final SendQueue.Job j) {
        return new View.OnClickListener() { public void onClick(View v) {
            // The remove guard makes later taps do nothing once the job has been taken back. If
            // the room is open the job goes out now; otherwise it is queued again and the client
            // is asked to reconnect at once.
            if (!gaveUp.remove(j)) return;
            if (client.isOpen()) { deliver(j); return; }
            queue.add(j);
            setNote(j.msg, SendQueue.waitingNote(0));
            ui.removeCallbacks(queueTick);
            ui.postDelayed(queueTick, 1000);
            client.retryNow();
        }};
    }

    /** Sends one waiting job now that the room is connected. */
    private void deliver(SendQueue.Job j) {
        if (j.file == null) {
            // The local bubble is removed before saying the text. If say fails, enqueue adds a
            // fresh waiting bubble for it.
            removeBubble(j.msg);
            if (!client.say(j.msg.text)) enqueue(j);
            return;
        }
        // The relay limit is read now, so a file queued before the welcome is measured against the
        // limit the server announced.
        if (j.file.length() > limitBytes()) driveUpload(j);
        else relayUpload(j);
    }

    private long limitBytes() {
        // A non-positive value from the client falls back to Protocol's default. Multiplying in
        // long avoids int overflow; for example, 10 MB gives 10485760 bytes.
        int mb = client.maxFileMB() > 0 ? client.maxFileMB() : Protocol.MAX_FILE_MB;
        return mb * 1024L * 1024L;
    }

    /** A picked or shared file: to the relay, or to Drive when it is over the relay's limit. */
    private void sendFile(File f, String name, String sayText) {
        boolean big = f.length() > limitBytes();
        // A file over the limit with Drive not connected only shows the explanation dialog; no
        // bubble or job is made.
        if (big && !DriveAuth.connected(prefs)) {
            new AlertDialog.Builder(this).setTitle("구글 드라이브 연결이 필요합니다")
                    .setMessage(name + " (" + BtFile.sizeText(f.length()) + ") 은 대화 서버로 보낼 수 있는 크기("
                            + BtFile.sizeText(limitBytes()) + ")보다 큽니다.\n"
                            + "설정 › 구글 드라이브 › [연결] 을 한 번 해 두면 드라이브로 보냅니다.")
                    .setPositiveButton("확인", null).show();
            return;
        }
        Msg m = localMsg();
        m.text = sayText;
        if (big) {
            m.drive = new Msg.Drive();
            m.drive.name = name;
            m.drive.size = f.length();
        } else {
            m.file = new Msg.Attach();
            m.file.name = name;
            m.file.size = f.length();
            m.file.mime = Fmt.mimeOf(name);
        }
        // Records the source file so the bubble can show a photo sticker, and so receive can move
        // the file when the relay echoes it.
        localFiles.put(m, f);
        SendQueue.Job job = new SendQueue.Job(m, f, name, Fmt.mimeOf(name), sayText);
        // While the room is closed the job only waits; it is otherwise delivered right after its
        // bubble appears.
        if (!client.isOpen()) { enqueue(job); return; }
        addBubble(m);
        deliver(job);
    }

    private void relayUpload(final SendQueue.Job j) {
        setNote(j.msg, "올리는 중 0%");
        // The token is read on the main thread before the worker starts.
        final String token = client.token();
        new Thread(new Runnable() { public void run() {
            final HttpFile.Result r = HttpFile.upload(server, token, j.file, j.name, j.mime, progressOf(j.msg, "올리는 중 "));
            ui.post(new Runnable() { public void run() {
                // On success the returned file id goes into echoes, so receive can match the
                // relay's copy to this bubble. If the upload worked but sayFile failed, the toast
                // says the connection dropped.
                if (r.ok && client.sayFile(r.id, j.sayText)) {
                    echoes.put(r.id, j.msg);
                    setNote(j.msg, BtFile.sizeText(j.file.length()) + " · 보냄");
                } else {
                    setNote(j.msg, "보내지 못했습니다");
                    toast(r.ok ? "연결이 끊겨 보내지 못했습니다." : r.error);
                }
            }});
        }}, "dwbt-upload").start();
    }

    private void driveUpload(final SendQueue.Job j) {
        setNote(j.msg, "드라이브에 올리는 중…");
        new Thread(new Runnable() { public void run() {
            // An empty access token means the Drive sign-in has ended, so a failed Result is built
            // without uploading.
            String token = DriveAuth.accessToken(prefs);
            final DriveUpload.Result r;
            if (token.length() == 0) {
                r = new DriveUpload.Result();
                r.error = "구글 드라이브 로그인이 끝났습니다. 설정에서 다시 연결해 주세요.";
            } else {
                final Msg m = j.msg;
                r = DriveUpload.upload(DrivePlan.API, token, j.file, j.name, j.mime, new DriveUpload.Progress() {
                    public void onProgress(final int pct, long sent, long total) {
                        ui.post(new Runnable() { public void run() { setNote(m, "드라이브에 올리는 중 " + pct + "%"); } });
                    }
                });
            }
            ui.post(new Runnable() { public void run() {
                if (r.ok && client.sayDrive(j.name, r.viewUrl, r.size)) {
                    // After a successful Drive post the local placeholder bubble is removed.
                    removeBubble(j.msg);
                } else {
                    setNote(j.msg, "보내지 못했습니다");
                    toast(r.ok ? "연결이 끊겨 보내지 못했습니다." : "드라이브에 올리지 못했습니다: " + r.error);
                }
            }});
        }}, "dwbt-drive-upload").start();
    }

    private HttpFile.Progress progressOf(final Msg m, final String what) {
        // Each progress update is posted to the main thread before it touches the note.
        return new HttpFile.Progress() {
            public void onProgress(final int percent, long done, long total) {
                ui.post(new Runnable() { public void run() { setNote(m, what + percent + "%"); } });
            }
        };
    }

    private void pick(int req, String type, boolean multiple) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(type);
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        try {
            // Launching fails when no app can handle ACTION_OPEN_DOCUMENT, and that case only
            // shows a toast.
            startActivityForResult(i, req);
        } catch (Exception e) {
            toast("파일을 고를 수 있는 앱을 찾지 못했습니다.");
        }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Only the two picker requests with RESULT_OK and data are handled.
        if ((req != REQ_FILES && req != REQ_PHOTO_STICKER) || res != RESULT_OK || data == null) return;
        final List<Uri> uris = new ArrayList<>();
        // A multiple pick arrives as ClipData and a single one as getData. Items with a null Uri
        // are skipped.
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) if (clip.getItemAt(i).getUri() != null) uris.add(clip.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        final String sayText = req == REQ_PHOTO_STICKER ? StickerPack.photoStickerText() : "";
        // Reading content URIs can block, so the copies are made off the main thread.
        new Thread(new Runnable() { public void run() {
            for (Uri u : uris) {
                String name = Down.displayName(ChatActivity.this, u);
                // A missing or blank display name becomes "file".
                if (name == null || name.trim().length() == 0) name = "file";
                final String shown = name;
                final File f = Down.copyToCache(ChatActivity.this, u, name);
                // Each file is posted separately, so sendFile runs on the main thread once per
                // successful copy.
                ui.post(new Runnable() { public void run() {
                    if (f == null) toast("파일을 읽지 못했습니다: " + shown);
                    else sendFile(f, shown, sayText);
                }});
            }
        }}, "dwbt-pick").start();
    }

    // ---------------- received files ----------------

    private void tapFile(final Msg m) {
        if (m.drive != null) {
            // A Drive card with an empty url does nothing when tapped.
            if (m.drive.url.length() == 0) return;
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(m.drive.url))); }
            catch (Exception e) { toast("브라우저를 열지 못했습니다."); }
            return;
        }
        // An attachment with no id does nothing, for example my own upload before the relay echoes
        // it.
        if (m.file == null || m.file.id.length() == 0) return;
        final File have = downloaded.get(m.file.id);
        // Images open in the zoom screen, which gets the local path when the file is already
        // downloaded. Other files are offered at once if downloaded, or fetched first.
        if (Fmt.mimeOf(m.file.name).startsWith("image/")) {
            Intent it = new Intent(this, ImageZoomActivity.class);
            it.putExtra(ImageZoomActivity.EXTRA_SERVER, server);
            it.putExtra(ImageZoomActivity.EXTRA_TOKEN, client.token());
            it.putExtra(ImageZoomActivity.EXTRA_FILE_ID, m.file.id);
            it.putExtra(ImageZoomActivity.EXTRA_NAME, m.file.name);
            if (have != null) it.putExtra(ImageZoomActivity.EXTRA_LOCAL, have.getAbsolutePath());
            startActivity(it);
            return;
        }
        if (have != null) { offer(m, have); return; }
        fetch(m, new Runnable() { public void run() { offer(m, downloaded.get(m.file.id)); } });
    }

    /** Downloads the message's file into the share root, then runs then on the main thread. */
    private void fetch(final Msg m, final Runnable then) {
        setNote(m, "받는 중 0%");
        final String token = client.token();
        new Thread(new Runnable() { public void run() {
            // The download goes into the share root under the safe form of the file name, so offer
            // can build a provider Uri from that name.
            final File dst = new File(DwFileProvider.dirOf(ChatActivity.this), Fmt.safeName(m.file.name));
            final HttpFile.Result r = HttpFile.download(server, token, m.file.id, m.file.name, dst, progressOf(m, "받는 중 "));
            ui.post(new Runnable() { public void run() {
                if (!r.ok) {
                    setNote(m, "받지 못했습니다");
                    toast(r.error);
                    return;
                }
                // The file is recorded by id only on success, and then runs only in that case.
                downloaded.put(m.file.id, dst);
                setNote(m, BtFile.sizeText(dst.length()) + " · 받음");
                then.run();
            }});
        }}, "dwbt-download").start();
    }

    private void offer(final Msg m, final File f) {
        new AlertDialog.Builder(this).setTitle(m.file.name)
                .setPositiveButton("열기", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    // The provider Uri is built from the bare file name, so this relies on f being
                    // in the share root.
                    Down.open(ChatActivity.this, DwFileProvider.uriFor(f.getName()), m.file.mime);
                }})
                .setNeutralButton("저장", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    Down.Saved s = Down.saveToDownloads(ChatActivity.this, f, m.file.name, m.file.mime);
                    toast(s.ok ? "저장했습니다: " + s.path : s.error);
                }})
                .setNegativeButton("닫기", null).show();
    }

    // ---------------- stickers ----------------

    private void toggleStickers() {
        if (stickerPanel.getVisibility() == View.VISIBLE) { stickerPanel.setVisibility(View.GONE); return; }
        // The panel is rebuilt on every opening so "my stickers" follows the latest order. Saved
        // ids that the pack no longer has are skipped.
        stickerPanel.removeAllViews();
        List<StickerPack.Item> mine = new ArrayList<>();
        for (String id : prefs.myStickers()) if (StickerPack.byId(id) != null) mine.add(StickerPack.byId(id));
        if (!mine.isEmpty()) {
            stickerPanel.addView(Ui.text(this, "내 스티커", 11, Ui.TEXT_SUB, true));
            stickerPanel.addView(stickerRow(mine));
        }
        stickerPanel.addView(Ui.text(this, "스티커", 11, Ui.TEXT_SUB, true));
        List<StickerPack.Item> all = new ArrayList<>();
        for (StickerPack.Item it : StickerPack.ITEMS) all.add(it);
        stickerPanel.addView(stickerRow(all));
        TextView photo = Ui.text(this, "📷 사진 스티커", 13, Ui.BLUE, true);
        photo.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
        photo.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            stickerPanel.setVisibility(View.GONE);
            pick(REQ_PHOTO_STICKER, "image/*", false);
        }});
        stickerPanel.addView(photo);
        stickerPanel.setPadding(Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 2));
        stickerPanel.setVisibility(View.VISIBLE);
    }

    private View stickerRow(List<StickerPack.Item> items) {
        HorizontalScrollView hs = new HorizontalScrollView(this);
        LinearLayout line = Ui.row(this);
        for (final StickerPack.Item it : items) {
            LinearLayout cell = Ui.col(this);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
            cell.addView(Stickers.still(this, it, 52));
            cell.addView(Ui.text(this, it.label, 10, Ui.TEXT_SUB, false));
            cell.setContentDescription(it.label);
            cell.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { sendSticker(it); } });
            line.addView(cell);
        }
        hs.addView(line);
        return hs;
    }

    private void sendSticker(StickerPack.Item it) {
        stickerPanel.setVisibility(View.GONE);
        List<String> mine = prefs.myStickers();
        // The id is removed before it is put first, so it appears only once in the recent list.
        mine.remove(it.id);
        mine.add(0, it.id);
        prefs.setMyStickers(mine);
        // The token goes out as ordinary text, and body later recognises it as a sticker.
        say(it.token);
    }

    // ---------------- search ----------------

    private void openSearch() {
        searchBar.setVisibility(View.VISIBLE);
        searchInput.requestFocus();
        runSearch();
    }

    private void closeSearch() {
        searchBar.setVisibility(View.GONE);
        // Clearing the field fires the watcher's runSearch. The fields are then reset and
        // highlight("") rebuilds the text views.
        searchInput.setText("");
        hits = new ArrayList<>();
        hit = -1;
        highlight("");
    }

    private void runSearch() {
        String q = searchInput.getText().toString();
        hits = SearchPlan.hits(messages, q);
        // The current hit is reset on every edit of the query.
        hit = SearchPlan.first(hits.size());
        highlight(q);
        showHit();
    }

    private void stepSearch(boolean forward) {
        hit = SearchPlan.step(hit, hits.size(), forward);
        showHit();
    }

    private void showHit() {
        // The counter is updated even when there is no hit, then the method returns early.
        counterView.setText(SearchPlan.counter(hit, hits.size()));
        if (hit < 0) return;
        // hits.get(hit) is an index into messages, which leads to that message's row. The scroll
        // is posted so it runs after layout.
        final View row = rows.get(messages.get(hits.get(hit)));
        if (row != null) scroll.post(new Runnable() { public void run() { scroll.smoothScrollTo(0, row.getTop()); } });
    }

    private void highlight(String q) {
        for (Map.Entry<Msg, TextView> e : textViews.entrySet()) {
            // Each call starts from the message's plain text, so spans from an earlier query do
            // not remain.
            SpannableString s = new SpannableString(e.getKey().text);
            for (int[] r : SearchPlan.ranges(e.getKey().text, q)) {
                s.setSpan(new BackgroundColorSpan(0xFFFFD54F), r[0], r[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Dark text on the yellow, whatever the bubble's own text colour, keeps the word readable.
                s.setSpan(new ForegroundColorSpan(0xFF1B2430), r[0], r[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            e.getValue().setText(s);
        }
    }
}
