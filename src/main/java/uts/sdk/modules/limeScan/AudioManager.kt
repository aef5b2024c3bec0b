/*
 * Plays the scan-success sound through one lazily built MediaPlayer that stays prepared between
 * plays, and frees it on release. The first play sets sonification attributes, loads the raw
 * resource and prepares synchronously. Later plays only rewind if the sound is still playing and
 * then start again. Any failure releases the player so the next play rebuilds it. release is
 * null-safe and can be called repeatedly.
 */
package uts.sdk.modules.limeScan

import android.app.Activity
import android.media.AudioAttributes
import android.media.MediaPlayer

import io.dcloud.uts.console

class AudioManager {

    /**
     * Null until the first play and again after release; a non-null value is always a prepared
     * player.
     */
    private var audioPlayer: MediaPlayer? = null;
    
    /**
     * 播放扫描成功的提示音乐。
     */
    fun playSuccessSound(activity: Activity) {
        try {
          // 如果 MediaPlayer 实例不存在，则创建和配置它
          if (audioPlayer == null) {
            audioPlayer = MediaPlayer().apply { 
              // 设置音频用途为提示音
                setAudioAttributes(
                  AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                );
            }
            // 设置要播放的音频文件
            val afd = activity.resources.openRawResourceFd(R.raw.scan_audio);
            // The player reads the descriptor range during this call, so closing the descriptor
            // immediately afterwards is allowed.
            audioPlayer?.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length);
            afd.close();
            // 设置播放完成监听器，在播放完成后将播放位置重置为起始点
            audioPlayer?.setOnCompletionListener { mediaPlayer ->
              mediaPlayer.seekTo(0)
            };
            // prepare blocks the calling thread until the sound is loaded, but it runs only once
            // for each new player.
            audioPlayer?.prepare();
          }
          // 如果音频正在播放，则将播放位置重置为起始点
          if (audioPlayer?.isPlaying == true) {
            // Rapid repeat scans restart the sound from the top instead of letting the earlier
            // play finish.
            audioPlayer?.seekTo(0);
          }
          // 开始播放音频
          audioPlayer?.start();
        } catch (e: Exception) {
          console.log("playSuccessSound error: ${e.message}");
          // A player left half set up would fail every later play; the next one builds anew.
          release()
        }
    }

    /**
     * 释放音频播放器资源。
     */
    fun release() {
        try {
            audioPlayer?.release()
            audioPlayer = null
        } catch (e: Exception) {
            console.log("releaseAudioPlayer error: ${e.message}")
        }
    }
}
