/*
 * Opens a chat room against a local relay with a second client, the peer, in the same room, then
 * clicks the room's views by their text and checks what reaches the peer and what is drawn. join
 * waits until the room shows both members, and stop closes the peer before the relay. The helpers
 * either walk the view tree recursively or read the spans that search puts on a message's text.
 */
package com.dw.bluetalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import relay.RelayServer;

/** Stickers (panel, my stickers, animated tokens, photo stickers) and search in a chat room. */
@RunWith(RobolectricTestRunner.class)
public class StickersAndSearchTest {
    private RelayServer relay;
    private String server;
    private ChatActivity room;
    private View root;
    private ChatRoomTest.Peer peer;

    @Before public void join() throws Exception {
        relay = new RelayServer(0, 500);
        relay.start(0, true);
        server = "http://localhost:" + relay.getListeningPort();
        peer = new ChatRoomTest.Peer(server, "fun", "pw12", "지수");
        room = ChatRoomTest.openRoom(server, "fun", "pw12", "민수").get();
        root = room.getWindow().getDecorView();
        Screen.until("both in the room", () -> Screen.shows(root, "2명"));
    }

    @After public void stop() {
        peer.client.close();
        relay.stop();
    }

    /**
     * Collects, depth first, every ImageView under v whose content description equals description;
     * String.valueOf makes a missing description compare as "null" instead of throwing.
     */
    static List<ImageView> images(View v, String description) {
        List<ImageView> out = new ArrayList<>();
        if (v instanceof ImageView && description.equals(String.valueOf(v.getContentDescription()))) out.add((ImageView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(images(((ViewGroup) v).getChildAt(i), description));
        return out;
    }

    @Test public void stickersFromThePanelAreSentAndRememberedNewestFirst() {
        Screen.click(Screen.text(root, "😊"));
        // The open panel must list the label of every StickerPack item, but no "내 스티커" row while
        // nothing has been sent.
        for (StickerPack.Item it : StickerPack.ITEMS) assertTrue(it.label, Screen.shows(root, it.label));
        assertFalse(Screen.shows(root, "내 스티커"));
        Screen.click(Screen.text(root, "따봉"));
        Screen.click(Screen.text(root, "😊"));
        Screen.click(Screen.text(root, "웃겨"));
        // The peer receives emoji tokens, not labels: "따봉" arrives as "👍" and "웃겨" as "😂".
        Screen.until("the peer gets both tokens", () -> peer.got("👍") && peer.got("😂"));
        // Newest first: "웃겨" was sent last, so its id "laugh" comes before "thumbs".
        assertEquals(Arrays.asList("laugh", "thumbs"), new Prefs(room).myStickers());
        Screen.click(Screen.text(root, "😊"));
        assertTrue(Screen.shows(root, "내 스티커"));
        // In view order the first "웃겨" is the one in the my-stickers row, so that row precedes the
        // full pack.
        assertEquals("my row comes first, newest first", "웃겨", Screen.texts(root, "웃겨").get(0).getText().toString());
        // A shared grandparent view means both remembered stickers sit in the same row.
        assertTrue(Screen.texts(root, "따봉").get(0).getParent().getParent()
                == Screen.texts(root, "웃겨").get(0).getParent().getParent());
    }

    @Test public void stickerTokensShowAsAnimatedStickersOnBothSides() {
        // One sticker arrives from the peer as a raw token and one is picked here, so both
        // directions are drawn.
        assertTrue(peer.client.say("😡"));
        Screen.click(Screen.text(root, "😊"));
        Screen.click(Screen.text(root, "하트"));
        Screen.until("both stickers play", () -> animated(root, "화남") && animated(root, "하트"));
        assertTrue(Screen.texts(root, "😡").isEmpty());
        assertTrue(Screen.texts(root, "💗").isEmpty());
    }

    /**
     * True when some image labelled label holds an AnimationDrawable with exactly
     * StickerPack.FRAMES frames; a still picture does not count.
     */
    private static boolean animated(View root, String label) {
        for (ImageView v : images(root, label)) {
            if (v.getDrawable() instanceof AnimationDrawable
                    && ((AnimationDrawable) v.getDrawable()).getNumberOfFrames() == StickerPack.FRAMES) return true;
        }
        return false;
    }

    @Test public void aPhotoStickerIsSentAsAnAttachmentAndShownLarge() throws Exception {
        Screen.click(Screen.text(root, "😊"));
        // The photo sticker is a 60 by 40 PNG named me.png, picked through the panel's "📷 사진 스티커"
        // entry.
        FilesInRoomTest.pick(room, root, "📷 사진 스티커", FilesInRoomTest.file("me.png", FilesInRoomTest.png(60, 40)));
        Screen.until("the peer gets the photo sticker", () -> !peer.msgs.isEmpty());
        Msg got = peer.msgs.get(0);
        assertEquals(StickerPack.photoStickerText(), got.text);
        assertEquals("me.png", got.file.name);

        // The peer answers the way an attachment is sent: upload first, then a message with the
        // upload's id and the same photo-sticker text.
        HttpFile.Result up = HttpFile.upload(server, peer.client.token(),
                FilesInRoomTest.file("peer.png", FilesInRoomTest.png(50, 50)), "peer.png", "image/png", null);
        assertTrue(peer.client.sayFile(up.id, StickerPack.photoStickerText()));
        // Both pictures must be laid out 160 dp wide, converted to pixels for this device, and
        // neither may appear as a "📄" file bubble.
        int px = Ui.dp(room, 160);
        Screen.until("both pictures shown large", () -> largePictures(root, px) == 2);
        assertTrue("no file bubble", Screen.texts(root, "📄").isEmpty());
    }

    private static int largePictures(View v, int px) {
        // Counts this view when it is an ImageView with a drawable and a layout width of exactly
        // px; a picture not yet loaded is left out.
        int n = v instanceof ImageView && ((ImageView) v).getDrawable() != null && v.getLayoutParams().width == px ? 1 : 0;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += largePictures(((ViewGroup) v).getChildAt(i), px);
        return n;
    }

    @Test public void searchCountsStepsAroundHighlightsAndClears() {
        for (String t : new String[]{"apple pie", "banana", "Apple juice and APPLE"}) assertTrue(peer.client.say(t));
        Screen.until("the messages", () -> Screen.shows(root, "Apple juice"));
        Screen.click(Screen.text(root, "🔍"));
        TextView counter = Screen.text(root, "0/0");
        ChatRoomTest.field(root, "대화에서 찾기").setText("apple");
        // "apple" matches once in the first message and twice, in other cases, in the third: the
        // counter counts the two messages, while each occurrence gets its own highlight span.
        assertEquals("1/2", counter.getText().toString());
        assertEquals(2, highlights(Screen.text(root, "Apple juice")));
        assertEquals(1, highlights(Screen.text(root, "apple pie")));
        Screen.click(Screen.text(root, "▼"));
        assertEquals("2/2", counter.getText().toString());
        Screen.click(Screen.text(root, "▼"));
        assertEquals("wraps to the first", "1/2", counter.getText().toString());
        Screen.click(Screen.text(root, "▲"));
        assertEquals("wraps to the last", "2/2", counter.getText().toString());
        ChatRoomTest.field(root, "대화에서 찾기").setText(" ");
        assertEquals("0/0", counter.getText().toString());
        ChatRoomTest.field(root, "대화에서 찾기").setText("pie");
        // Closing the bar with "✕" hides the counter and strips the highlight left by the "pie"
        // search.
        Screen.click(Screen.text(root, "✕"));
        assertFalse(Screen.shows(root, "0/0"));
        assertEquals(0, highlights(Screen.text(root, "apple pie")));
    }

    @Test public void foundWordsStayReadableInMyBubblesAndOthersInBothThemes() {
        for (boolean dark : new boolean[]{false, true}) {
            new Prefs(room).setDark(dark);
            // The room is opened again after each setDark, and it is that new activity whose views
            // are searched.
            room = ChatRoomTest.openRoom(server, "fun", "pw12", "민수").get();
            root = room.getWindow().getDecorView();
            Screen.until("welcome", () -> Screen.shows(root, "연결됨"));
            ChatRoomTest.field(root, "메시지").setText("내 사과");
            Screen.click(Screen.text(root, "전송"));
            assertTrue(peer.client.say("네 사과"));
            Screen.until("both messages", () -> Screen.shows(root, "내 사과") && Screen.shows(root, "네 사과"));
            Screen.click(Screen.text(root, "🔍"));
            ChatRoomTest.field(root, "대화에서 찾기").setText("사과");
            for (String t : new String[]{"내 사과", "네 사과"}) assertTrue(t + ", dark " + dark, readable(Screen.text(root, t)));
        }
    }

    /** Contrast of the found word's text colour against its highlight: 4.5 or more reads well. */
    private static boolean readable(TextView t) {
        Spanned s = (Spanned) t.getText();
        // Uses the first highlight; text with none makes this index throw, so a search must have
        // matched first.
        BackgroundColorSpan bg = s.getSpans(0, s.length(), BackgroundColorSpan.class)[0];
        int at = s.getSpanStart(bg);
        // The text colour is the ForegroundColorSpan over the highlight's first character, or the
        // view's own text colour when none covers it.
        ForegroundColorSpan[] fg = s.getSpans(at, at + 1, ForegroundColorSpan.class);
        double a = Color.luminance(fg.length > 0 ? fg[0].getForegroundColor() : t.getCurrentTextColor()) + 0.05;
        double b = Color.luminance(bg.getBackgroundColor()) + 0.05;
        // Contrast ratio as in WCAG: black on white gives 1.05 / 0.05 = 21, and equal colours give
        // 1.
        return Math.max(a, b) / Math.min(a, b) >= 4.5;
    }

    private static int highlights(TextView t) {
        CharSequence s = t.getText();
        return s instanceof Spanned ? ((Spanned) s).getSpans(0, s.length(), BackgroundColorSpan.class).length : 0;
    }
}
