/*
 * Media3 audio stage for 16-bit PCM that emphasises speech-range content. In "normal" mode bytes
 * pass through unchanged. Any other mode mixes each sample with a band-limited copy, and "night"
 * also compresses peaks and adds make-up gain. Filter state is built in onFlush, which must run
 * after configuration and before the first non-normal buffer.
 */
package tv.nova.privateapp;

import androidx.media3.common.C;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.ByteBuffer;

final class DialogueProcessor extends BaseAudioProcessor {
  volatile String mode = "normal";
  /**
   * Counts frames on both paths: bytes divided by 2·channels when passing through, one per frame
   * otherwise.
   */
  volatile long processedFrames = 0;
  private double[] low;
  private double[] mid;
  private double gain = 1, attack, release, lowAlpha, midAlpha;
  void setMode(String value) { mode = value; }
  @Override protected AudioFormat onConfigure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException {
    if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) throw new UnhandledAudioFormatException(inputAudioFormat);
    return inputAudioFormat;
  }
  @Override protected void onFlush() {
    int channels = inputAudioFormat.channelCount;
    low = new double[channels]; mid = new double[channels];
    // One-pole low-pass coefficients, alpha = 1 − e^(−2π·fc/fs). At 48000 Hz the 220 Hz stage
    // gives about 0.028.
    lowAlpha = 1 - Math.exp(-2 * Math.PI * 220 / inputAudioFormat.sampleRate);
    midAlpha = 1 - Math.exp(-2 * Math.PI * 4000 / inputAudioFormat.sampleRate);
    // Per-sample smoothing factors for a 10 ms attack and a 220 ms release time constant.
    attack = Math.exp(-1.0 / (inputAudioFormat.sampleRate * 0.010));
    release = Math.exp(-1.0 / (inputAudioFormat.sampleRate * 0.220));
    gain = 1;
  }
  @Override public void queueInput(ByteBuffer input) {
    if (!input.hasRemaining()) return;
    int bytes = input.remaining();
    int channels = inputAudioFormat.channelCount;
    ByteBuffer output = replaceOutputBuffer(bytes);
    // Read once per buffer, so a mode change from another thread takes effect at the next buffer.
    String current = mode;
    if (current.equals("normal")) {
      output.put(input);
      processedFrames += bytes / (channels * 2);
      output.flip();
      return;
    }
    double[] value = new double[channels];
    while (input.remaining() >= channels * 2) {
      double peak = 0;
      for (int channel = 0; channel < channels; channel++) {
        double sample = input.getShort() / 32768.0;
        low[channel] += lowAlpha * (sample - low[channel]);
        // mid low-passes the signal minus its 220 Hz low band at about 4 kHz, leaving roughly the
        // 220–4000 Hz band.
        mid[channel] += midAlpha * (sample - low[channel] - mid[channel]);
        value[channel] = sample * (current.equals("night") ? 0.75 : 0.80) + mid[channel] * (current.equals("night") ? 0.35 : 0.65);
        peak = Math.max(peak, Math.abs(value[channel]));
      }
      double target = 1;
      // Above a peak of 0.18, the target keeps output near 0.18·(peak/0.18)^(1/6). For example, a
      // peak of 0.36 gives a target of 2^−0.833 ≈ 0.56.
      if (current.equals("night") && peak > 0.18) target = Math.pow(peak / 0.18, -0.8333333333333334);
      // Gain falls toward a lower target with the fast attack factor and recovers toward a higher
      // one with the slow release factor.
      gain = target < gain ? gain * attack + (1 - attack) * target : gain * release + (1 - release) * target;
      for (int channel = 0; channel < channels; channel++) {
        // Night mode adds 1.6× make-up gain. Every non-normal mode clamps to ±0.98 before scaling
        // back to 16-bit.
        double limited = Math.max(-0.98, Math.min(0.98, value[channel] * gain * (current.equals("night") ? 1.6 : 1)));
        output.putShort((short) Math.round(limited * Short.MAX_VALUE));
      }
      processedFrames++;
    }
    output.flip();
  }
}
