/*
 * Interface for a closeable listener that accepts a handler for a kernel channel plus its
 * byte-array frames, and dispatches such data.
 */
package app.messaging;

import com.altatix.jupyter.KernelChannel;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public interface ChannelListener extends AutoCloseable {
    void setHandler(Function2<? super KernelChannel, ? super List<byte[]>, Unit> handler);
    void dispatch(KernelChannel channel, List<byte[]> data);

    /**
     * Redeclared without AutoCloseable's checked Exception, so try-with-resources callers need no
     * catch.
     */
    @Override
    void close();
}
