package ashy.earl.magicshell.module;

import android.os.ParcelFileDescriptor;

/**
 * Reads a descriptor handed over by a module and closes it with the stream.
 */
public class AutoCloseInputStream extends ParcelFileDescriptor.AutoCloseInputStream {

    public AutoCloseInputStream(ParcelFileDescriptor pfd) {
        super(pfd);
    }
}
