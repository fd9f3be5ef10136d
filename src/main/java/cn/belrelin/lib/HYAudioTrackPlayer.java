/*
 * Mixes and plays decoded audio clips on Android `AudioTrack` streams. Each `TrackItem` opens and
 * decodes its own amr or mp3 file one frame at a time. `addItem` sends an item to one of two
 * `ItemPlayer`s by sample rate: 16000 Hz, or 44100 Hz created on first need. Each `ItemPlayer`
 * owns one `AudioTrack` and a writer thread. That thread pulls one frame from every item per pass,
 * averages the frames into one buffer and writes it. The thread stops itself once its list is
 * empty, and adding an item starts it again.
 */
package cn.belrelin.lib;

import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.Log;

import io.kvh.media.amr.AmrDecoder;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import org.cocos2dx.lib.Cocos2dxActivity;

public class HYAudioTrackPlayer {
    private static String TAG = "HYAudioTrackPlayer";
    /**
     * Indexed by the 4-bit field read from each amr frame's first byte, giving how many more bytes
     * that frame holds; a zero entry ends reading with a null frame.
     */
    final int[] BLOCK_SIZE = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};

    //每次读取的pcm数量
    private static final int PCM_FRAME_SIZE = 160;// 160 * 2 = 320 byte

    /**
     * Created in the constructor, so it is never null; it runs at 16000 Hz and takes every item
     * whose rate is 16000 or less.
     */
    private ItemPlayer player16000 = null;
    private ItemPlayer player44100 = null;
    /**
     * 1 after `play`, 2 after `pause`, 3 after `stop`; only `resume` reads it.
     */
    private int status = 1;

    public HYAudioTrackPlayer() {
        player16000 = new ItemPlayer(16000, AudioFormat.CHANNEL_OUT_MONO);
    }

    /**
     * `getSampleRate` may decode a frame, so routing can read the file. An item with an unknown
     * extension reports 0 and goes to the 16000 Hz player.
     */
    public void addItem(TrackItem item) {
        if (item.getSampleRate() <= 16000){
            player16000.addItem(item);
        }else{
            if (player44100 == null){
                Log.e("ss911", "create player44100");
                player44100 = new ItemPlayer(44100, AudioFormat.CHANNEL_OUT_MONO);
            }
            player44100.addItem(item);
        }
    }

    public void play() {
        status = 1;
        player16000.play();
        if (player44100 != null){
            player44100.play();
        }
    }

    /**
     * Both `stop` and `pause` halt both players the same way, and only the recorded status
     * differs. So `resume` restarts playback after `pause` but not after `stop`.
     */
    public void stop() {
        status = 3;
        player16000.stop();
        if (player44100 != null){
            player44100.stop();
        }
    }

    public void pause(){
        status = 2;
        player16000.stop();
        if (player44100 != null){
            player44100.stop();
        }
    }

    /**
     * Does nothing unless the last call was `pause`; e.g. `pause`, `stop`, `resume` leaves status
     * 3 and stays silent.
     */
    public void resume() {
        if (status == 2){
            play();
        }
    }

   public interface ItemOnFinish {
        void onFinish();
   }

    /**
     * Status 1 means frames are read, 2 means paused so `readFramePcmBuf` returns null, and 3
     * means finished, after which the owning player destroys and drops the item.
     */
    public class TrackItem{
        private String filePath;
        private InputStream ins = null;
        /**
         * Handle returned by `AmrDecoder.init`, passed to every decode call and released in
         * `destroy`.
         */
        private long mDecoderState = 0;

        public volatile int status = 1;
        public String subfix = "amr";
        private ItemOnFinish itemOnFinish;
        public  ItemPlayer parent =  null;

        private Bitstream bitstream =  null;
        private Decoder mDecoder = null;
        private int sampleRate = 0;

        public TrackItem(String path, ItemOnFinish cb){
            filePath = path;
            itemOnFinish = cb;
            // The extension is the text after the last dot, lower-cased. With no dot,
            // `lastIndexOf` gives -1, so the whole path is used and matches neither format.
            subfix = filePath.substring(filePath.lastIndexOf(".")+1);
            subfix = subfix.toLowerCase();

            Log.d(TAG, "item subfix:" + subfix);
            // An amr item has a fixed rate of 8000. An mp3 item learns its rate from its first
            // decoded frame.
            if ("amr".equals(subfix)){
                mDecoderState = AmrDecoder.init();
                sampleRate = 8000;
            }else if("mp3".equals(subfix)){
                mDecoder = new Decoder();
            }
        }

        /**
         * For mp3 the first call decodes one frame just to learn the rate, and the samples of that
         * frame are not kept. Any other type returns 0.
         */
        public int getSampleRate(){
            if(sampleRate == 0){
                readFramePcmBuf();
                if (bitstream != null){
                    bitstream.header_pos();
                }
            }
            return sampleRate;
        }

        /**
         * Called once an item has status 3, by the writer thread or by `removeItem`. It frees the
         * amr decoder once and closes the streams, and each failure is printed rather than thrown.
         */
        public synchronized void destroy(){
            try {
                Log.d(TAG, "TrackItem destroy ~");
                if (mDecoderState != 0){
                    AmrDecoder.exit(mDecoderState);
                    mDecoderState = 0;
                }

                if (bitstream != null){
                    bitstream.close();
                    bitstream = null;
                }
                if(ins != null){
                    ins.close();
                    ins = null;
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        /**
         * Safe to call twice, since the second call only logs. While the player is playing,
         * `removeItem` leaves the item in the list and the writer thread removes it on its next
         * pass; otherwise `removeItem` removes and destroys it.
         */
        public synchronized void stop(){
            if (status != 3){
                Log.d(TAG, "TrackItem stop ~");
                status = 3;
                if (parent != null){
                    parent.removeItem(this);
                }
            }else{
                Log.d(TAG, "TrackItem already stoped ~");
            }
        }

        public void pause(){
            status = 2;
        }

        public void resume(){
            if (status == 2){
                status = 1;
            }
        }


        /**
         * Returns one decoded frame of 16-bit samples, or null when paused, finished, failed or
         * skipped. At end of stream it calls the finish callback and then `stop`. Any exception
         * also ends in `stop`, so a bad file is removed instead of retried. Each frame comes back
         * as mono at the rate of the item's track.
         */
        public synchronized short[] readFramePcmBuf(){
            short[] buffer = null;
            try {
                if(status == 1){// 正常状态下才读数据
                    if ("amr".equals(subfix)) {
                        if (ins == null) {
                            // Opened lazily on the first read. The first six bytes are skipped
                            // before the first frame byte is read.
                            ins = new FileInputStream(filePath);
                            ins.skip(6);
                        }
                        byte[] first = new byte[1];
                        if (ins.read(first, 0, 1) != -1) {
                            // Takes bits 3 to 6 of the first byte. For example 0x44 gives (0x44 >>
                            // 3) & 0xF = 8, so `BLOCK_SIZE[8]` = 5 more bytes are read.
                            int blockType = (first[0] >> 3) & 0xF;
                            if (blockType < 0 || blockType > 15) {
                                Log.d(TAG, "TrackItem invalid blockIndex:" + blockType);
                                return null;
                            }
                            int blockSize = BLOCK_SIZE[blockType];
                            if (blockSize == 0) {
                                Log.d(TAG, "TrackItem blockSize is 0");
                                return null;
                            }
                            Log.d(TAG, "TrackItem blockSize:" + blockSize);
                            // The buffer holds the first byte plus the rest of the frame, because
                            // the decoder is given the whole frame.
                            byte[] amrData = new byte[blockSize + 1];
                            amrData[0] = first[0];

                            // Only -1 counts as the end, so a short read near the end of the file
                            // still decodes into a full 160-sample buffer.
                            if (ins.read(amrData, 1, blockSize) != -1) {
                                buffer = new short[PCM_FRAME_SIZE];
                                AmrDecoder.decode(mDecoderState, amrData, buffer);
                                buffer = toTrackRate(buffer, PCM_FRAME_SIZE, sampleRate, 1);
                            } else {
                                Log.d(TAG, "TrackItem amr finished");
                                itemOnFinish.onFinish();
                                stop();
                            }
                        } else {
                            Log.d(TAG, "TrackItem amr finished");
                            itemOnFinish.onFinish();
                            stop();
                        }
                    } else if ("mp3".equals(subfix)) {
                        // Opened on the first call, which may come from `getSampleRate`. Later
                        // calls go on reading from the same stream.
                        if (ins == null && bitstream == null) {
                            // A path beginning with "@assets/" has those 8 characters removed and
                            // is opened from the app's asset files. Any other path is opened as a
                            // plain file.
                            if (filePath.startsWith("@assets/")) {
                                AssetFileDescriptor afd = Cocos2dxActivity.getContext().getAssets().openFd(filePath.substring(8));
                                ins = afd.createInputStream();
                            } else {
                                ins = new FileInputStream(filePath);
                            }
                            bitstream = new Bitstream(ins);
                        }
                        // 从文件里读取下一帧
                        Header mHeader = bitstream.readFrame();
                        if (mHeader != null) {
                            SampleBuffer msb = (SampleBuffer) mDecoder.decodeFrame(mHeader, bitstream);
                            Log.d(TAG, "f:" + msb.getSampleFrequency() + " c:" + msb.getChannelCount() + " l:" + msb.getBufferLength());

                            if (sampleRate == 0) {
                                sampleRate = msb.getSampleFrequency();
                            }
                            // Converts only the valid length, so the mixer sees the real frame size
                            // and not the length of the backing array.
                            buffer = toTrackRate(msb.getBuffer(), msb.getBufferLength(), msb.getSampleFrequency(), msb.getChannelCount());
                            bitstream.closeFrame();
                        } else {
                            Log.d(TAG, "TrackItem mp3 finished");
                            itemOnFinish.onFinish();
                            stop();
                        }
                    }
                }
            }catch (Exception ex){
                ex.printStackTrace();
                stop();
            }
            return buffer;
        }

        /**
         * Averages interleaved channels into one and resamples to the track's rate, 16000 Hz for a
         * rate of 16000 or less, else 44100 Hz, each output sample taking the nearest earlier input
         * sample. An 8000 Hz frame of 160 samples becomes 320.
         */
        private short[] toTrackRate(short[] pcm, int length, int rate, int channels){
            int trackRate = rate <= 16000 ? 16000 : 44100;
            short[] out = new short[(int) ((long) (length / channels) * trackRate / rate)];
            for (int i = 0; i < out.length; i++) {
                int from = (int) ((long) i * rate / trackRate) * channels;
                int sum = 0;
                for (int c = 0; c < channels; c++) {
                    sum += pcm[from + c];
                }
                out[i] = (short) (sum / channels);
            }
            return out;
        }

    }

    /**
     * Runs one `AudioTrack` at a fixed rate, with its item list shared between the caller and the
     * writer thread. `isPlaying` keeps the thread's loop running, and `isStoping` blocks `play`
     * while the thread is shutting itself down.
     */
    public class ItemPlayer implements Runnable{
        private AudioTrack audioTrack = null;
        private List<TrackItem> items = null;
        private volatile Thread writeThread = null;
        private volatile boolean isPlaying = false;
        private volatile boolean isStoping = false;

        public ItemPlayer(int sampleRateInHz,int channelConfig){

            items = new CopyOnWriteArrayList<>();

            // Uses the smallest stream buffer the platform allows for 16-bit PCM at this rate.
            int bufferSizeInBytes = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT);
            Log.d(TAG, "minBufferSize = " + bufferSizeInBytes);

            // 创建AudioTrack对象
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz,
                    channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes,
                    AudioTrack.MODE_STREAM);

            audioTrack.setStereoVolume(1.0f, 1.0f); // 设置当前音量大小
            Log.d(TAG, "initAudioTrack over ");

        }

        /**
         * Always calls `play`, so adding an item restarts a player that stopped when its list
         * became empty.
         */
        public void addItem(TrackItem item){
            items.add(item);
            item.parent = this;
            this.play();
        }
        public void removeItem(TrackItem item){
            if(!isPlaying){ // 不播放的时候，才移除视听对象
                items.remove(item);
                item.destroy();
            }
        }

        /**
         * Returns at once if a thread is already running, so repeated calls start only one writer.
         */
        public synchronized void play() {
            Log.d(TAG, "ItemPlayer play");
            if (isStoping){
                Log.d(TAG, "ItemPlayer isStoping not play!");
                return;
            }


            if (!isPlaying && audioTrack != null) {
                Log.d(TAG, "ItemPlayer play 2");
                isPlaying = true;
                audioTrack.play();

                if (writeThread != null){
                    writeThread.interrupt();
                }
                writeThread = new Thread(this);
                writeThread.start();
            }
        }

        /**
         * Interrupting the thread does not end its loop; clearing `writeThread` and `isPlaying`
         * does. Pausing and then flushing drops any audio still queued. Clearing `isStoping` at the
         * end lets the next `play` start again.
         */
        public synchronized void stop(){
            Log.d(TAG, "ItemPlayer stop");
            if (writeThread != null){
                writeThread.interrupt();
                writeThread = null;
            }

            if (isPlaying && audioTrack != null) {
                Log.d(TAG, "ItemPlayer pause");
                isPlaying = false;
                audioTrack.pause();
                audioTrack.flush();
            }
            isStoping = false;
        }

        @Override
        public void run() {
            try {
                // Each pass first drops finished items, then reads one frame from every remaining
                // item and mixes them. It ends when `stop` clears `isPlaying`, or when a later
                // `play` has started another thread.
                while (isPlaying == true && writeThread == Thread.currentThread()) {
                    if(items.size() > 0) {
                        Log.d(TAG, "start write in thread");

                        for(int i = 0 ; i < items.size(); i++) {
                            TrackItem item = items.get(i);
                            if(item.status == 3){
                                Log.d(TAG, "remove TrackItem in list");
                                item.destroy();
                                items.remove(item);
                            }
                        }

                        // The mix buffer is as long as the longest frame of this pass, for example
                        // 320 when an amr frame and a shorter frame are both present.
                        boolean needPlay = false;
                        int size = items.size();
                        ArrayList<short[]> arrayList = new ArrayList<short[]>();
                        int maxLen = 0;
                        for (int i = 0; i < size; i++) {
                            TrackItem item = items.get(i);
                            short[] buffer = item.readFramePcmBuf();
                            if (buffer != null) {
                                arrayList.add(buffer);
                                if (buffer.length > maxLen) {
                                    maxLen = buffer.length;
                                }
                                needPlay = true;
                            }
                        }

                        // Averages each index over the frames that reach it. With frames [1000,
                        // 500] and [-200], index 0 gives (1000 - 200) / 2 = 400 and index 1 gives
                        // 500.
                        if (needPlay) {
                            short[] dstbuf = new short[maxLen];
                            for (int i = 0; i < dstbuf.length; i++) {
                                float avgAmp = 0;
                                int count = 0;
                                //取平均值方法合成
                                for (int j = 0; j < arrayList.size(); j++) {
                                    short[] aItem = arrayList.get(j);
                                    if (i < aItem.length) {
                                        count++;
                                        avgAmp += aItem[i];
                                    }
                                }
                                avgAmp /= count;
                                if (avgAmp > 32768.0f) {
                                    avgAmp = 32768.0f;
                                } else if (avgAmp < -32768.0f) {
                                    avgAmp = -32768.0f;
                                }
                                dstbuf[i] = (short) avgAmp;
                            }
                            Log.d(TAG, "write mixed data:" + dstbuf.length);
                            // In stream mode the write blocks until the track accepts the data,
                            // which paces the loop at playback speed.
                            audioTrack.write(dstbuf, 0, dstbuf.length);
                        }else{
                            Log.d(TAG, "not have data sleep 100ms");
                            // Reached when every item is paused or returned no frame. Sleeping
                            // keeps the loop from spinning.
                            SystemClock.sleep(100);
                        }
                    }else{
                        Log.d(TAG, "items size is 0");
                        // Setting the flag first makes any `play` during shutdown return early.
                        // `stop` then clears `isPlaying`, which ends this loop, and resets the
                        // flag; an item added meanwhile starts playing again.
                        isStoping = true;
                        stop();
                        if (items.size() > 0) {
                            play();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
