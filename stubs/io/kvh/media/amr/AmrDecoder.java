/*
 * Small working replacement for the AMR-NB decoder's Android native library, which no registry
 * serves. It hands the work to Debian's libopencore-amrnb0 through JNA's interface mapping.
 */
package io.kvh.media.amr;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public class AmrDecoder {

    interface OpenCoreAmrNb extends Library {
        Pointer Decoder_Interface_init();

        void Decoder_Interface_Decode(Pointer state, byte[] in, short[] out, int bfi);

        void Decoder_Interface_exit(Pointer state);
    }

    private static final OpenCoreAmrNb amrnb = Native.load("libopencore-amrnb.so.0", OpenCoreAmrNb.class);

    public static long init() {
        return Pointer.nativeValue(amrnb.Decoder_Interface_init());
    }

    /**
     * Decodes one frame, its header byte first, into 160 samples.
     */
    public static void decode(long state, byte[] in, short[] out) {
        amrnb.Decoder_Interface_Decode(new Pointer(state), in, out, 0);
    }

    public static void exit(long state) {
        amrnb.Decoder_Interface_exit(new Pointer(state));
    }
}
