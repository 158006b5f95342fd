/*
 * Adapts either a Java string iterator or the service to libbox's callback interfaces. The
 * constructor used decides which field is set, and the other stays null.
 */
package util;

import com.torvivia.torvivia.TorviViaService;

import io.nekohasekai.libbox.CommandServerHandler;
import io.nekohasekai.libbox.StringIterator;

import java.util.Iterator;

/**
 * Built from an iterator it is a StringIterator; built from the service it is the
 * CommandServerHandler.
 */
public final class LibboxAdapter implements StringIterator, CommandServerHandler {
    public final Iterator<String> iterator;
    public final TorviViaService service;

    public LibboxAdapter(Iterator<String> iterator) {
        this.iterator = iterator;
        this.service = null;
    }

    public LibboxAdapter(TorviViaService service) {
        this.iterator = null;
        this.service = service;
    }

    /**
     * Valid only for the iterator form. Built from the service, iterator is null and this throws
     * NullPointerException.
     */
    @Override
    public final boolean hasNext() {
        return this.iterator.hasNext();
    }

    @Override
    public final String next() {
        return this.iterator.next();
    }
}
