/*
 * A TextWatcher snapshots the text and selection before every text change onto a bounded undo
 * stack. Span changes do not reach that watcher, so each formatting call takes its own snapshot
 * first. Undo and redo move snapshots between two stacks, and a flag keeps the restoring setText
 * from being recorded. Character formats live as spans that are cut around the selection. Bullets
 * are paragraph spans set line by line. Content comes in through Html.fromHtml and goes out
 * through Html.toHtml.
 */
package com.bravilia.android.support.knife;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BulletSpan;
import android.text.style.CharacterStyle;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The chapter text editor: an EditText whose selection can be made bold, italic, underlined,
 * struck through, a bulleted list or a link, with undo/redo of every change. Its content is
 * read and written as HTML.
 */
public class KnifeText extends AppCompatEditText {

    public static final int FORMAT_BOLD = 1;
    public static final int FORMAT_ITALIC = 2;
    public static final int FORMAT_UNDERLINE = 3;
    public static final int FORMAT_STRIKETHROUGH = 4;
    public static final int FORMAT_BULLET = 5;

    /**
     * At most 100 snapshots are kept. Because push adds at the front, the oldest sits at the back
     * and is the one dropped.
     */
    private static final int HISTORY_SIZE = 100;

    /** A state of the text, kept for undo and redo. */
    private static class State {
        final CharSequence text;
        final int selectionStart, selectionEnd;

        State(CharSequence text, int selectionStart, int selectionEnd) {
            // Copying into a new builder, spans included, keeps later edits to the live Editable
            // from changing the snapshot.
            this.text = new SpannableStringBuilder(text);
            this.selectionStart = selectionStart;
            this.selectionEnd = selectionEnd;
        }
    }

    private final Deque<State> undoStack = new ArrayDeque<>();
    private final Deque<State> redoStack = new ArrayDeque<>();
    /**
     * Set only around the setText in restore, so that replacing the text with a snapshot is not
     * recorded as a new edit.
     */
    private boolean restoring;

    public KnifeText(Context context) {
        super(context);
        watchHistory();
    }

    public KnifeText(Context context, AttributeSet attrs) {
        super(context, attrs);
        watchHistory();
    }

    private void watchHistory() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // beforeTextChanged runs for every change, so each typed or deleted character
                // becomes its own undo step.
                if (!restoring) {
                    remember();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void remember() {
        undoStack.push(new State(getText(), getSelectionStart(), getSelectionEnd()));
        // The 101st push drops the oldest snapshot, so undo reaches back at most 100 steps.
        if (undoStack.size() > HISTORY_SIZE) {
            undoStack.removeLast();
        }
        // A new edit ends the redo chain; redoing onto changed text would mix two histories.
        redoStack.clear();
    }

    private void restore(Deque<State> from, Deque<State> to) {
        if (from.isEmpty()) {
            return;
        }
        // The current state goes onto the opposite stack first, so an undo can be redone and a
        // redo undone.
        to.push(new State(getText(), getSelectionStart(), getSelectionEnd()));
        State state = from.pop();
        restoring = true;
        // Without the flag, this setText would call remember, push a snapshot and clear the redo
        // stack that undo has just filled.
        setText(state.text);
        restoring = false;
        // Each end is clamped to the length of the text now shown, so setSelection never gets an
        // index past the end.
        setSelection(Math.min(state.selectionStart, length()), Math.min(state.selectionEnd, length()));
    }

    public void undo() {
        restore(undoStack, redoStack);
    }

    public void redo() {
        restore(redoStack, undoStack);
    }

    public void clearHistory() {
        undoStack.clear();
        redoStack.clear();
    }

    public void bold(boolean valid) {
        style(FORMAT_BOLD, valid);
    }

    public void italic(boolean valid) {
        style(FORMAT_ITALIC, valid);
    }

    public void underline(boolean valid) {
        style(FORMAT_UNDERLINE, valid);
    }

    public void strikethrough(boolean valid) {
        style(FORMAT_STRIKETHROUGH, valid);
    }

    /**
     * Bold and italic share StyleSpan, so the class alone cannot tell them apart; matches checks
     * the style as well.
     */
    private Class<? extends CharacterStyle> spanClass(int format) {
        switch (format) {
            case FORMAT_UNDERLINE:
                return UnderlineSpan.class;
            case FORMAT_STRIKETHROUGH:
                return StrikethroughSpan.class;
            default:
                return StyleSpan.class;
        }
    }

    private Object newSpan(int format) {
        switch (format) {
            case FORMAT_BOLD:
                return new StyleSpan(Typeface.BOLD);
            case FORMAT_ITALIC:
                return new StyleSpan(Typeface.ITALIC);
            case FORMAT_UNDERLINE:
                return new UnderlineSpan();
            default:
                return new StrikethroughSpan();
        }
    }

    private boolean matches(Object span, int format) {
        if (span instanceof StyleSpan) {
            int style = ((StyleSpan) span).getStyle();
            // Only an exact style counts: a StyleSpan with BOLD_ITALIC matches neither bold nor
            // italic, and no StyleSpan matches underline or strikethrough.
            return format == FORMAT_BOLD ? style == Typeface.BOLD : format == FORMAT_ITALIC && style == Typeface.ITALIC;
        }
        return spanClass(format).isInstance(span);
    }

    /** Sets or clears one character format on the selected text. */
    private void style(int format, boolean valid) {
        int start = getSelectionStart(), end = getSelectionEnd();
        // With an empty selection no snapshot is taken and nothing changes.
        if (start >= end) {
            return;
        }
        // Spans are changed below without any text change, so the undo snapshot has to be taken by
        // hand here.
        remember();
        Editable text = getText();
        // Each matching span touching the selection is removed and put back only on the parts
        // outside it. For bold over 0–10 with 3–6 selected, bold is set on 0–3 and 6–10, then on
        // 3–6 again when valid is true.
        for (Object span : text.getSpans(start, end, spanClass(format))) {
            if (!matches(span, format)) {
                continue;
            }
            int spanStart = text.getSpanStart(span), spanEnd = text.getSpanEnd(span);
            text.removeSpan(span);
            if (spanStart < start) {
                text.setSpan(newSpan(format), spanStart, start, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            if (spanEnd > end) {
                text.setSpan(newSpan(format), end, spanEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }
        if (valid) {
            // SPAN_EXCLUSIVE_INCLUSIVE lets text typed right after the styled range take the
            // format, while text typed just before it does not.
            text.setSpan(newSpan(format), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
    }

    /** Makes the lines of the selection list items, or plain lines again. */
    public void bullet(boolean valid) {
        Editable text = getText();
        // The range is widened to whole lines, from the start of the selection's first line to the
        // end of its last.
        int start = lineStart(getSelectionStart()), end = lineEnd(getSelectionEnd());
        remember();
        // Every bullet touching those lines is removed first, so no line ends up with two.
        for (BulletSpan span : text.getSpans(start, end, BulletSpan.class)) {
            text.removeSpan(span);
        }
        if (!valid) {
            return;
        }
        // For "ab\ncd" with both lines selected, start is 0 and end is 5. Bullets go on 0–3,
        // including the break, and on 3–5, clamped to the length. The next lineStart, 6, ends the
        // loop. Empty lines get no bullet.
        for (int lineStart = start; lineStart <= end; ) {
            int lineEnd = lineEnd(lineStart);
            if (lineEnd > lineStart) {
                // A paragraph span (ending after the line break) is what Html writes as a list item.
                text.setSpan(new BulletSpan(), lineStart, Math.min(lineEnd + 1, length()), Spanned.SPAN_PARAGRAPH);
            }
            lineStart = lineEnd + 1;
        }
    }

    /**
     * Walks back to the character after the previous '\n', or to 0.
     */
    private int lineStart(int position) {
        int i = position;
        while (i > 0 && getText().charAt(i - 1) != '\n') {
            i--;
        }
        return i;
    }

    /**
     * Walks forward to the next '\n' itself, or to the text length.
     */
    private int lineEnd(int position) {
        int i = position;
        while (i < length() && getText().charAt(i) != '\n') {
            i++;
        }
        return i;
    }

    /** Whether the whole selection (or the character before the cursor) has the format. */
    public boolean contains(int format) {
        Editable text = getText();
        int start = getSelectionStart(), end = getSelectionEnd();
        if (format == FORMAT_BULLET) {
            // Each line from the selection's first line to its last must overlap a BulletSpan; the
            // first line without one gives false.
            for (int lineStart = lineStart(start); lineStart <= lineEnd(end); lineStart = lineEnd(lineStart) + 1) {
                if (text.getSpans(lineStart, lineEnd(lineStart), BulletSpan.class).length == 0) {
                    return false;
                }
            }
            return true;
        }
        if (start == end) {
            // A cursor at the very start has no character before it, so no format is reported.
            if (start == 0) {
                return false;
            }
            // For a cursor, the character before it is checked. Given the inclusive span ends,
            // that is the format typing would continue.
            start--;
        }
        for (int i = start; i < end; i++) {
            boolean covered = false;
            for (Object span : text.getSpans(i, i + 1, spanClass(format))) {
                // getSpans also returns spans that merely touch the range, so a span must actually
                // cover i. Bold on 0–3 is returned for i = 3, but its end is not past 3.
                covered |= matches(span, format) && text.getSpanStart(span) <= i && text.getSpanEnd(span) > i;
            }
            if (!covered) {
                return false;
            }
        }
        return true;
    }

    /** Makes text[start, end) a link to the address (http:// is added when it has no scheme). */
    public void link(String link, int start, int end) {
        if (start >= end) {
            return;
        }
        remember();
        // Links overlapping the range are removed first, so the new address is the only link
        // there.
        for (URLSpan span : getText().getSpans(start, end, URLSpan.class)) {
            getText().removeSpan(span);
        }
        getText().setSpan(new URLSpan(link.contains("://") ? link : "http://" + link), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** Puts the image at the cursor, as an image of the content. */
    public void insertImage(Uri uri) {
        // getSelectionStart is -1 when the view has no selection, so the image then goes at the
        // start.
        int start = Math.max(getSelectionStart(), 0);
        // A single object replacement character gives the ImageSpan one character to draw over.
        SpannableStringBuilder image = new SpannableStringBuilder("\uFFFC");
        image.setSpan(new ImageSpan(getContext(), uri), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The insert passes through the history watcher, so it can be undone like typing.
        getText().insert(start, image);
    }

    public void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    /** Shows the HTML (without the line breaks Html adds after the last paragraph). */
    public void setContent(String html) {
        // FROM_HTML_MODE_COMPACT separates block elements by one line break rather than a blank
        // line.
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT));
        // The loop removes every trailing '\n', including blank lines the text itself ended with.
        while (text.length() > 0 && text.charAt(text.length() - 1) == '\n') {
            text.delete(text.length() - 1, text.length());
        }
        // This setText passes through the history watcher, so the text shown before loading
        // becomes an undo step until clearHistory is called.
        setText(text);
    }

    public String getContent() {
        // TO_HTML_PARAGRAPH_LINES_INDIVIDUAL writes each line as its own paragraph, which is how
        // the per-line bullet spans come out as list items.
        return Html.toHtml(getText(), Html.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL);
    }
}
