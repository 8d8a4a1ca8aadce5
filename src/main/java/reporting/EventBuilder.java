/*
 * Collects the parts of one Sentry event through chained setters and turns them into a single
 * event when capture is called. Each setter stores only the reference it is given, so any map or
 * array passed in is read at capture time, not at the call. Nothing is reset afterwards, so a
 * second capture sends another event built from the same fields.
 */
package reporting;

import androidx.annotation.Nullable;

import io.sentry.Attachment;
import io.sentry.Hint;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.protocol.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Collects the parts of one Sentry event and sends it with {@link #capture()}.
 */
public class EventBuilder {

    private String message;
    private String businessLine;
    private Map<String, String> tags;
    private Map<String, Object> extras;
    private SentryLevel level;
    private Throwable throwable;
    private File[] attachments;

    public EventBuilder message(String message) {
        this.message = message;
        return this;
    }

    public EventBuilder businessLine(@Nullable String businessLine) {
        this.businessLine = businessLine;
        return this;
    }

    public EventBuilder tags(@Nullable Map<String, String> tags) {
        this.tags = tags;
        return this;
    }

    public EventBuilder extras(@Nullable Map<String, Object> extras) {
        this.extras = extras;
        return this;
    }

    public EventBuilder level(SentryLevel level) {
        this.level = level;
        return this;
    }

    public EventBuilder throwable(Throwable throwable) {
        this.throwable = throwable;
        return this;
    }

    public EventBuilder attachments(File... attachments) {
        this.attachments = attachments;
        return this;
    }

    public void capture() {
        // With a throwable, the event starts from the throwable's exception data; without one, it
        // is an empty event.
        SentryEvent event = throwable != null ? new SentryEvent(throwable) : new SentryEvent();
        if (message != null) {
            Message m = new Message();
            m.setMessage(message);
            event.setMessage(m);
        }
        if (level != null) {
            event.setLevel(level);
        }
        // The business line is a tag, so events can be grouped by the module that sent them.
        if (businessLine != null) {
            // This tag is set before the tags map is applied, so a "business_line" key in the map
            // replaces it.
            event.setTag("business_line", businessLine);
        }
        if (tags != null) {
            for (Map.Entry<String, String> e : tags.entrySet()) {
                event.setTag(e.getKey(), e.getValue());
            }
        }
        if (extras != null) {
            for (Map.Entry<String, Object> e : extras.entrySet()) {
                event.setExtra(e.getKey(), e.getValue());
            }
        }
        // Null entries and files that no longer exist are skipped. For example, given two files
        // where one was deleted, only the other is attached; if none remain, a plain hint with no
        // attachments is sent.
        List<Attachment> files = new ArrayList<>();
        if (attachments != null) {
            for (File f : attachments) {
                if (f != null && f.exists()) {
                    files.add(new Attachment(f.getAbsolutePath()));
                }
            }
        }
        Sentry.captureEvent(event, files.isEmpty() ? new Hint() : Hint.withAttachments(files));
    }
}
