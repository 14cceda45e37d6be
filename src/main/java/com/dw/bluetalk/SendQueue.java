package com.dw.bluetalk;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 당장 전송할 채널이 없을 때 사용자가 누른 내용(텍스트·파일·사진스티커)을
 * 잃지 않게 잠깐 쥐고 있는 대기열의 순수 규칙.
 * Android/UI 의존이 없어 JVM 단위 테스트가 가능하다(SignalPlan/SearchPlan처럼).
 *
 * 첫 항목이 들어온 시각부터 GIVE_UP_MS 넘게 기다리면 포기("연결하지 못했습니다").
 *
 * 각 대기 항목은 대응하는 로컬 말풍선 Msg 객체를 들고 있어서, 그 말풍선을
 * 지우면(remove) 그 항목만 이 큐에서 빠진다.
 */
public final class SendQueue {
    /** 대기 최대 시간(ms) — 이 안에 연결이 안 붙으면 포기 */
    public static final long GIVE_UP_MS = 90_000L;

    public static final class Job {
        public final Msg msg;      // 이 대기 항목에 대응하는 말풍선
        public final File file;
        public final String name;
        public final String mime;
        public final String sayText; // 비어있지 않으면 사진스티커

        public Job(Msg msg, File file, String name, String mime, String sayText) {
            this.msg = msg;
            this.file = file;
            // Defaults spare later code null checks: name falls back to "file", mime and sayText
            // to empty.
            this.name = name == null ? "file" : name;
            this.mime = mime == null ? "" : mime;
            this.sayText = sayText == null ? "" : sayText;
        }

        public boolean isSticker() {
            return sayText.length() > 0;
        }
    }

    private final List<Job> jobs = new ArrayList<>();
    private long since; // 첫 항목 추가 시각(ms). 비어있을 때는 0.

    public void add(Job job) {
        // Jobs without a bubble are dropped silently, since contains and remove find jobs by their
        // Msg.
        if (job == null || job.msg == null) return;
        // The timer starts only when the queue goes from empty to non-empty; later adds do not
        // extend it.
        if (jobs.isEmpty()) since = System.currentTimeMillis();
        jobs.add(job);
    }

    public boolean isEmpty() {
        return jobs.isEmpty();
    }

    public int size() {
        return jobs.size();
    }

    /** 지금까지 기다린 시간(ms) — 첫 항목 기준. 비어있으면 0. */
    public long waitedMs(long now) {
        if (jobs.isEmpty()) return 0L;
        long dt = now - since;
        // A clock that moved backwards yields 0 instead of a negative wait.
        return dt >= 0 ? dt : 0L;
    }

    public boolean gaveUp(long now) {
        return !jobs.isEmpty() && waitedMs(now) >= GIVE_UP_MS;
    }

    /** 순회용 복사본(실제 비우기는 takeAll) */
    public List<Job> snapshot() {
        return new ArrayList<>(jobs);
    }

    /** 모두 꺼내고 큐를 비운다 */
    public List<Job> takeAll() {
        List<Job> out = new ArrayList<>(jobs);
        jobs.clear();
        since = 0L;
        return out;
    }

    public boolean contains(Msg msg) {
        if (msg == null) return false;
        // Identity comparison: a different Msg object with equal content is not found.
        for (Job j : jobs) if (j.msg == msg) return true;
        return false;
    }

    /** 해당 말풍선의 대기 항목을 제거. 지웠으면 true */
    public boolean remove(Msg msg) {
        for (int i = 0; i < jobs.size(); i++) {
            if (jobs.get(i).msg == msg) {
                jobs.remove(i);
                // Keeps since at 0 whenever the queue is empty, as its field comment states.
                if (jobs.isEmpty()) since = 0L;
                return true;
            }
        }
        return false;
    }

    /** 말풍선 placeholder 문구 — 진행 중 */
    public static String waitingNote(long waitedMs) {
        // Whole seconds, rounded down: 999 ms shows no count, 90_000 ms shows 90.
        long sec = waitedMs / 1000;
        if (sec <= 0) return "연결을 기다리는 중…";
        return "연결을 기다리는 중… (" + sec + "초)";
    }

    /** 포기 문구 */
    public static String gaveUpNote() {
        return "연결하지 못했습니다 · 눌러서 다시";
    }
}
