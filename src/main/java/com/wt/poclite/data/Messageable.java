/*
 * Keeps one party's chat history as a sorted, concurrent in-memory set of ChatMessage plus an
 * append-only text log in the app's private chatlogs directory. getMessagesSet builds the set
 * lazily from the log, and addMessage and tailMessages both go through it, so whichever runs first
 * triggers the load. addMessage adds to the set, trims the oldest entry past lineLimit, then
 * appends the message's storage string as one line.
 */
package com.wt.poclite.data;

import android.content.Context;
import android.widget.ImageView;

import fi.wt.io.JavaCompat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentSkipListSet;

import roboguice.util.Ln;

public abstract class Messageable {

    /**
     * Serves twice: as the trim threshold in addMessage and as the line count passed to
     * JavaCompat.tail when loading.
     */
    private static final int lineLimit = 200;

    private final File chatlogfile;

    private static File storageDir(Context context) {
        return context.getDir("chatlogs", Context.MODE_PRIVATE);
    }

    /**
     * Volatile for the double-checked lazy init; with no comparator, ConcurrentSkipListSet orders
     * by ChatMessage's natural ordering, and an element equal to one already present is not added.
     */
    private volatile NavigableSet messagesSet;
    public final Nai nai;
    private int messages_added = 0;

    Messageable(Context context, String naiuri) {
        nai = Nai.Companion.newNaiForgiving(naiuri);
        Ln.d("New messageable %s", nai);
        // getFileName runs here, before subclass field initializers, so an override must not
        // depend on subclass fields.
        chatlogfile = new File(storageDir(context), getFileName());
    }

    protected abstract String getFileName();

    public void addMessage(ChatMessage message, Context context) {
        getMessagesSet(context).add(message);
        // The counter counts calls since construction, not the set's size, and a message rejected
        // as equal still counts; e.g. the 201st call removes the lowest element.
        if (++messages_added > lineLimit) {
            Ln.v("More than %d messages, removing one", lineLimit);
            getMessagesSet(context).pollFirst();
        }
        if (chatlogfile == null) return;
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(chatlogfile, true));
            String encodedMessage = message.toStorageString();
            bw.write(encodedMessage, 0, encodedMessage.length());
            bw.newLine();
            Ln.v("Wrote to file: %s %s", chatlogfile, encodedMessage);
        } catch (IOException e) {
            Ln.d(e, "Could not write to log file");
        } finally {
            try {
                if (bw != null) bw.close();
            } catch (IOException e) {
                Ln.d(e, "Could not write to log file");
            }
        }
    }

    public NavigableSet<ChatMessage> tailMessages(ChatMessage m, Context context) {
        if (m == null) {
            return getMessagesSet(context);
        }
        // Strictly after m, exclusive; the result is a live view of the shared set.
        return getMessagesSet(context).tailSet(m, false);
    }

    private NavigableSet getMessagesSet(Context context) {
        NavigableSet set = this.messagesSet;
        if (set == null) {
            synchronized (this) {
                set = this.messagesSet;
                if (set == null) {
                    Ln.d("MSGDEBUG lazy init messages for %s", nai);
                    set = new ConcurrentSkipListSet();

                    String[] code;
                    for (String line : JavaCompat.tail(chatlogfile, lineLimit)) {
                        // Lines are time, sender uri and text separated by spaces; limit 3 keeps
                        // spaces in the text, e.g. "42 u1 hi there" gives ["42", "u1", "hi
                        // there"].
                        code = line.split(" ", 3);
                        if (code.length < 2) continue;
                        if (code[1] == null) continue;
                        try {
                            long time = Long.parseLong(code[0]);
                            String message = code.length == 3 ? code[2] : "";
                            ChatMessage m;
                            // A line from this party's own uri is attributed to this object, which
                            // the cast requires to be a PTTUser; other senders come from
                            // ContactList.
                            if (code[1].equals(nai.getUri())) {
                                m = ChatMessage.newMessage((PTTUser) this, time, message);
                                set.add(m);
                            } else {
                                m = ChatMessage.newMessage(ContactList.INSTANCE.getOrCreateUser(context, code[1]), time, message);
                                set.add(m);
                            }
                        } catch (NumberFormatException e) {
                            Ln.e("Time in wrong format");
                        }
                    }
                    // The set is published only after the file is read, so readers that skip the
                    // lock never see it while it is still filling.
                    this.messagesSet = set;
                }
            }
        }
        return set;
    }

    public abstract String getDisplayName();

    public abstract String getId();

    public abstract void setPrescenceImage(ImageView pv);

    public abstract String getPresenceText(Context c);
}
