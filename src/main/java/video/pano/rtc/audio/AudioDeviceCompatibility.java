package video.pano.rtc.audio;

import android.media.AudioManager;
import android.media.MediaRecorder;

import com.welvavia.coco.base.annotation.Keep;
import com.welvavia.coco.impl.GlobalRef;
import com.welvavia.rtc.api.Constants.PanoAudioProfileQuality;

/**
 * Compatible settings with some audio device.
 */
@Keep
public class AudioDeviceCompatibility {
    /**
     * These fields are set once, when the class is initialised, from GlobalRef.audioProfile; a
     * later change to the profile does not update them.
     */
    public static int audioSource = (GlobalRef.audioProfile == PanoAudioProfileQuality.High.getValue()) ? MediaRecorder.AudioSource.DEFAULT : MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    /**
     * The high-quality profile uses the music stream and normal mode; any other value uses the
     * voice-call stream and communication mode.
     */
    public static int streamType =
            (GlobalRef.audioProfile == PanoAudioProfileQuality.High.getValue()) ?
                    AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL;

    public static int audioMode = (GlobalRef.audioProfile == PanoAudioProfileQuality.High.getValue()) ? AudioManager.MODE_NORMAL: AudioManager.MODE_IN_COMMUNICATION;
}
