/*
 * Exposes a music player to Weex JavaScript. The @JSMethod calls parse their options into SongInfo
 * lists and drive the shared MusicManager and PIPManager singletons. As a player event listener,
 * the module turns playback events into JSON messages fired on the global "muCallback" event, each
 * tagged with a code: 0 playing, 1 paused, 2 track finished, 3 buffering, 4 progress, 5 track
 * switched, 7 list ended, -1 error. Calls that take a JSCallback reply through it with a code and
 * a text instead. init sets MusicManager's context, notification and cache config, and
 * openWithoutView adds the timer manager that produces progress messages.
 */
package ox.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONObject;
import com.ox.widget.AssetUtil;
import com.ox.widget.SmartImageTask;
import com.ox.widget.WebImage;
import com.ox.widget.WebImageCache;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

import ox.player.aidl.listener.OnPlayerEventListener;
import ox.player.aidl.listener.OnTimerTaskListener;
import ox.player.aidl.model.SongInfo;
import ox.player.cache.CacheUtils;
import ox.player.cache.PlayCacheConfig;
import ox.player.manager.MusicManager;
import ox.player.manager.PIPManager;
import ox.player.manager.TimerTaskManager;
import ox.player.notification.NotificationCreater;
import ox.player.play.MusicView;
import ox.player.utils.UZUtility;

public class OxMusicPlayerModule extends WXSDKEngine.DestroyableModule implements OnPlayerEventListener {

    /**
     * Created by openWithoutView; until then the start and pause events schedule nothing and no
     * progress messages are sent. Its task is also removed on stop and destroy.
     */
    private TimerTaskManager mTimerTaskManager;
    /**
     * Set only when openSmallView builds a new view; addComponent and updateComponent do nothing
     * while it is null.
     */
    private MusicView view;
    /**
     * A singleton, so a float window opened earlier, even by another module instance, stops
     * openSmallView from building another one.
     */
    private PIPManager mPIPManager = PIPManager.getInstance();
    /**
     * Runs the cover preload tasks one after another on a single thread; destroy shuts it down,
     * stop does not.
     */
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    /**
     * Keeps the list-end message (code 7) to one per pass through the last second of the final
     * track; the progress task sets it to 1 after sending and back to 0 outside that window.
     */
    private int listEndCount=0;
    @Override
    public void destroy() {
        MusicManager.get().removePlayerEventListener(this);
        if (mTimerTaskManager != null) {
            mTimerTaskManager.onRemoveUpdateProgressTask();
        }
        mExecutorService.shutdown();
    }
    @Override
    public void onActivityCreate() {
        String appDir = null;
        try {
            // Only the first name the asset listing returns is used as the app folder.
            String[] files = mWXSDKInstance.getContext().getAssets().list("apps");
            if (files.length > 0) {
                appDir = files[0];
            }
        } catch (IOException e) {
        }
        // A failed or empty asset listing leaves appDir null, and the bundle URL is used
        // instead.
        String baseUrl = "";
        if (appDir != null && appDir.length() != 0) {
            baseUrl = "apps/" + appDir + "/www";
        } else {
            baseUrl = mWXSDKInstance.getBundleUrl().split("www")[0] + "www";
        }
        // AssetUtil is a singleton, so this context and base URL replace any set before.
        AssetUtil.getInstance().setContext(mWXSDKInstance.getContext());
        AssetUtil.getInstance().setBaseUrl(baseUrl);
    }
    /**
     * 初始化播放器
     */
    @JSMethod
    public void init(JSONObject options) {
        // Resolves the base URL the same way as onActivityCreate and sets it on AssetUtil again
        // before the player is configured.
        String appDir = null;
        try {
            String[] files = mWXSDKInstance.getContext().getAssets().list("apps");
            if (files.length > 0) {
                appDir = files[0];
            }
        } catch (IOException e) {
        }
        String baseUrl = "";
        if (appDir != null && appDir.length() != 0) {
            baseUrl = "apps/" + appDir + "/www";
        } else {
            baseUrl = mWXSDKInstance.getBundleUrl().split("www")[0] + "www";
        }
        AssetUtil.getInstance().setContext(mWXSDKInstance.getContext());
        AssetUtil.getInstance().setBaseUrl(baseUrl);
        org.json.JSONObject params = new org.json.JSONObject(options);

        // Defaults when a key is absent: play mode 0, with caching and the system notification
        // both on.
        int playMode = params.optInt("playMode", 0);
        boolean openCache = params.optBoolean("openCache", true);
        boolean openNotification = params.optBoolean("openNotification", true);
        NotificationCreater notificationCreater = new NotificationCreater.Builder()
                .setTargetClass(mWXSDKInstance.getContext().getClass().getName())//设置点击跳转至要打开的 页面
                .setCreateSystemNotification(openNotification)//是否创建 系统通知
                .build();
        PlayCacheConfig playCacheConfig = new PlayCacheConfig.Builder()
                .setOpenCacheWhenPlaying(openCache)
                .setCachePath(CacheUtils.getStorageDirectoryPath(mWXSDKInstance.getContext())+"/ox/cache/")
                .build();
        // The setters run before init in one chain, so init sees the context, notification and
        // cache settings; play mode and engine are set on the singleton afterwards.
        MusicManager
                .get()
                .setContext(mWXSDKInstance.getContext())
                .setNotificationCreater(notificationCreater)//通知类
                .setCacheConfig(playCacheConfig)//设置音频缓存参数
                .init();
        MusicManager.get().setPlayMode(playMode);//设置音频播放模式
        MusicManager.get().setUseMediaPlayer(false);//设置音频引擎，不使用系统的 MediaPlayer 播放
    }

    /**
     * 打开音频播放UI
     */
    @JSMethod
    public void openSmallView(JSONObject options) {
        org.json.JSONObject params = new org.json.JSONObject(options);
        // Rect values and the radius arrive in dp and are converted to pixels for the window.
        int width = UZUtility.dipToPix(mWXSDKInstance.getContext(), w(params));
        int height = UZUtility.dipToPix(mWXSDKInstance.getContext(), h(params));
        int locationX = UZUtility.dipToPix(mWXSDKInstance.getContext(), x(params));
        int locationY = UZUtility.dipToPix(mWXSDKInstance.getContext(), y(params));
        String backgroundColor = params.optString("backgroundColor", "#607D8B");
        boolean isSide = params.optBoolean("isSide", false);
        boolean autoPlay = params.optBoolean("autoPlay", true);
        boolean isGradient = params.optBoolean("isGradient", true);
        int currentIndex = params.optInt("currentIndex", 0);
        int radius = UZUtility.dipToPix(mWXSDKInstance.getContext(), params.optInt("radius", 0));
        JSONArray playList = params.optJSONArray("data");
        JSONArray components = params.optJSONArray("components");
        List<SongInfo> songInfoList = getSongInfos(playList);
        addCoverCache(songInfoList);
        MusicManager.get().playMusic(songInfoList, currentIndex, autoPlay);
        // When PIPManager already holds a view, only playback changes: no view is built and the
        // existing listeners and layout stay as they were.
        if (mPIPManager.getMusicView() == null) {
            view = new MusicView(mWXSDKInstance.getContext());
            // currentIndex must fall inside data: an empty list or an index at or past its size
            // makes get throw IndexOutOfBoundsException.
            view.openMusicView(songInfoList.get(currentIndex), components, backgroundColor, radius, isGradient);
            view.setOnActionListener(new MusicView.OnActionListener() {
                @Override
                public void onClick(org.json.JSONObject dic) {
                    // The view reports actions as org.json objects; a string round trip turns them
                    // into the fastjson object that Weex fires.
                    JSONObject result = JSONObject.parseObject(dic.toString());
                    if (mWXSDKInstance != null) {
                        mWXSDKInstance.fireGlobalEventCallback("muCallback", result);
                    }
                }
            });

            // The instance context must be an Activity, or this cast throws ClassCastException.
            Activity activity = (Activity) mWXSDKInstance.getContext();
            mPIPManager.addMusicView(view, activity, locationX, locationY, width, height, radius, isSide);
            mPIPManager.startFloatWindow();
            // The window manager's actions go to the same muCallback event as the view's, so JS
            // receives one stream of UI actions.
            mPIPManager.setOnActionListener(new PIPManager.OnActionListener() {
                @Override
                public void onClick(org.json.JSONObject dic) {
                    JSONObject result = JSONObject.parseObject(dic.toString());
                    if (mWXSDKInstance != null) {
                        mWXSDKInstance.fireGlobalEventCallback("muCallback", result);
                    }
                }
            });
        }
    }

    /**
     * 更新音频播放UI
     */
    @JSMethod
    public void updateSmallView(JSONObject options) {
        org.json.JSONObject params = new org.json.JSONObject(options);
        int width = UZUtility.dipToPix(mWXSDKInstance.getContext(), w(params));
        int height = UZUtility.dipToPix(mWXSDKInstance.getContext(), h(params));
        int locationX = UZUtility.dipToPix(mWXSDKInstance.getContext(), x(params));
        int locationY = UZUtility.dipToPix(mWXSDKInstance.getContext(), y(params));
        int radius = UZUtility.dipToPix(mWXSDKInstance.getContext(), params.optInt("radius", 0));
        String backgroundColor = params.optString("backgroundColor", "#607D8B");
        boolean isSide = params.optBoolean("isSide", false);
        JSONArray components = params.optJSONArray("components");
        // Only the window's layout, components and colour change; the play list and current track
        // are left alone, and autoPlay, isGradient, data and currentIndex are not read.
        mPIPManager.updateMusicView(locationX, locationY, width, height, radius, isSide, components, backgroundColor);
    }

    @JSMethod
    public void setRightSide(){
        mPIPManager.setRightSide();
    }

    /**
     * 关闭音频播放UI
     */
    @JSMethod
    public void closeSmallView() {
        // Makes no MusicManager call, so the player is left as it is.
        mPIPManager.stopFloatWindow();
    }

    /**
     * 显示音频播放UI
     */
    @JSMethod
    public void showSmallView() {
        mPIPManager.showFloatWindow();
    }
    /**
     * 隐藏音频播放UI
     */
    @JSMethod
    public void hideSmallView() {
        mPIPManager.hideFloatWindow();
    }
    /**
     * 打开音频播放，但是不带UI
     */
    @JSMethod
    public void openWithoutView(JSONObject options) {
        org.json.JSONObject params = new org.json.JSONObject(options);
        // Same data format and defaults as openSmallView, but no window is built and currentIndex
        // is passed on without a check here.
        int currentIndex = params.optInt("currentIndex", 0);
        JSONArray playList = params.optJSONArray("data");
        boolean autoPlay = params.optBoolean("autoPlay", true);
        List<SongInfo> songInfoList = getSongInfos(playList);
        addCoverCache(songInfoList);
        MusicManager.get().playMusic(songInfoList, currentIndex, autoPlay);
        MusicManager.get().addTimerTaskEventListener(new OnTimerTaskListener() {
            @Override
            public void onTimerFinish() {
            }
        });
        // A new manager replaces the last one, whose task stops. onPlayerStart schedules the
        // progress task and onPlayerPause stops it.
        if (mTimerTaskManager != null) {
            mTimerTaskManager.onRemoveUpdateProgressTask();
        }
        mTimerTaskManager = new TimerTaskManager();
        mTimerTaskManager.setUpdateProgressTask(new Runnable() {
            @Override
            public void run() {
                long duration = MusicManager.get().getDuration();
                long position = MusicManager.get().getProgress();
                // No duration is known while a track without one loads or after it failed.
                if (duration <= 0) {
                    return;
                }
                // Integer division: at position 45000 of duration 180000 the percent is 25, and a
                // buffered position of 90000 gives a bufferProgress of 50.
                long percent = position * 100 / duration;
                long buffer = MusicManager.get().getBufferedPosition();

                JSONObject data = new JSONObject();

                // Code 4 marks a progress message; currentTime and totalTime are the raw values
                // from MusicManager next to the two percentages.
                data.put("code", 4);
                data.put("bufferProgress", buffer * 100 / duration);
                data.put("progress", percent);
                data.put("currentTime", position);
                data.put("totalTime", duration);
                data.put("text", "进度");
                if (mWXSDKInstance != null) {
                    mWXSDKInstance.fireGlobalEventCallback("muCallback", data);
                }
                // 在最后一秒内且为列表最后一首时，只通知一次列表播放结束
                if(duration>1000){
                    // Any position outside the window resets listEndCount to 0, so a replay of the
                    // last track can send the list-end event again.
                    if(position>=duration-1000 && position < duration){
                        // With duration 180000 the window runs from 179000 up to but not including
                        // 180000; the message also needs the current index to be the last in the
                        // play list, e.g. index 4 of 5 tracks.
                        if(listEndCount==0&&MusicManager.get().getCurrPlayingIndex()==MusicManager.get().getPlayList().size()-1){
                            JSONObject end = new JSONObject();
                            end.put("code", 7);
                            end.put("text", "列表播放结束");
                            if (mWXSDKInstance != null) {
                                mWXSDKInstance.fireGlobalEventCallback("muCallback", end);
                            }
                            listEndCount++;
                        }
                    }else{
                        listEndCount=0;
                    }


                }
            }
        });
        // This and updateDatas are the only places the module registers itself, so after
        // openSmallView alone no player events reach muCallback.
        MusicManager.get().addPlayerEventListener(this);
    }


    /**
     * 结束播放音频模块
     */
    @JSMethod
    public void stop() {
        // Stops playback, unbinds the service and removes the notification, then detaches this
        // module and the progress task and clears PIPManager; the cover executor stays open.
        MusicManager.get().stopMusic();
        MusicManager.get().unbindService();
        MusicManager.get().stopNotification();
        MusicManager.get().removePlayerEventListener(this);
        if (mTimerTaskManager != null) {
            mTimerTaskManager.onRemoveUpdateProgressTask();
        }
        PIPManager.getInstance().clear();
    }

    /**
     * 暂停播放
     */
    @JSMethod
    public void pause() {
        MusicManager.get().pauseMusic();
    }

    /**
     * 恢复播放
     */
    @JSMethod
    public void resume() {
        MusicManager.get().resumeMusic();
    }

    /**
     * 下一首
     */
    @JSMethod
    public void next() {
        // hasNext guards the call, so at the end of the list nothing is played and no message is
        // sent; pre works the same way with hasPre.
        if (MusicManager.get().hasNext()) {
            MusicManager.get().playNext();
        }
    }

    /**
     * 上一首
     */
    @JSMethod
    public void pre() {
        if (MusicManager.get().hasPre()) {
            MusicManager.get().playPre();
        }
    }

    /**
     * 快进播放
     */
    @JSMethod
    public void forward(JSONObject options) {
        // Default step is 15000. With position 170000 and duration 180000, 185000 passes the end,
        // so the seek goes to 180000.
        int ms = new org.json.JSONObject(options).optInt("ms", 15000);
        long position = MusicManager.get().getProgress();
        int duration = MusicManager.get().getDuration();
        int progress = (int) position + ms;
        if (progress <= duration) {
            MusicManager.get().seekTo(progress);
        } else {
            MusicManager.get().seekTo(duration);
        }
    }

    /**
     * 快退播放
     */
    @JSMethod
    public void backup(JSONObject options) {
        // With position 10000 and the default 15000, the result -5000 is below zero, so the seek
        // goes to 0.
        int ms = new org.json.JSONObject(options).optInt("ms", 15000);
        long position = MusicManager.get().getProgress();
        int progress = (int) position - ms;
        if (progress >= 0) {
            MusicManager.get().seekTo(progress);
        } else {
            MusicManager.get().seekTo(0);
        }
    }

    /**
     * 跳转到指定位置
     */
    @JSMethod
    public void seekTo(JSONObject options) {
        // A missing ms seeks to 15000; other values are clamped to 0 up to the duration, e.g. -200
        // becomes 0 and 500000 on a 180000 track becomes 180000.
        int ms = new org.json.JSONObject(options).optInt("ms", 15000);
        if (ms < 0) {
            ms = 0;
        } else if (ms > MusicManager.get().getDuration()) {
            ms = MusicManager.get().getDuration();
        }
        MusicManager.get().seekTo(ms);
    }

    /**
     * 设置音量
     */
    @JSMethod
    public void setVolume(JSONObject options) {
        // optString turns a number such as 0.8 into "0.8" before parsing; text that is not a
        // number makes parseFloat throw NumberFormatException.
        float volume = Float.parseFloat(new org.json.JSONObject(options).optString("volume", "0.5"));
        MusicManager.get().setVolume(volume);
    }

    /**
     * 获取当前音量
     */
    @JSMethod
    public void getVolume(JSCallback callback) {
        // Replies through the callback with code 0, not through muCallback; getSpeed and
        // getPlayMode answer the same way.
        float volume = MusicManager.get().getVolume();
        JSONObject data = new JSONObject();
        data.put("code", 0);
        data.put("volume", volume);
        data.put("text", "当前音量");
        callback.invoke(data);
    }

    /**
     * 设置播放倍速
     */
    @JSMethod
    public void setSpeed(JSONObject options) {
        // Parsed like setVolume, with 1 as the default when speed is absent.
        float speed = Float.parseFloat(new org.json.JSONObject(options).optString("speed", "1"));
        MusicManager.get().setPlaybackParameters(speed, 1);
    }

    /**
     * 获取当前倍速
     */
    @JSMethod
    public void getSpeed(JSCallback callback) {
        float speed = MusicManager.get().getPlaybackParameters();
        JSONObject data = new JSONObject();
        data.put("code", 0);
        data.put("speed", speed);
        data.put("text", "当前倍速");
        callback.invoke(data);
    }

    /**
     * 设置播放模式
     */
    @JSMethod
    public void setPlayMode(JSONObject options) {
        // Same default of 0 as init uses.
        int playMode = new org.json.JSONObject(options).optInt("playMode", 0);
        MusicManager.get().setPlayMode(playMode);
    }

    /**
     * 获取当前播放模式
     */
    @JSMethod
    public void getPlayMode(JSCallback callback) {
        int playMode = MusicManager.get().getPlayMode();
        JSONObject data = new JSONObject();
        data.put("code", 0);
        data.put("playMode", playMode);
        data.put("text", "当前播放模式");
        callback.invoke(data);
    }

    /**
     * 播放指定位置的音频
     */
    @JSMethod
    public void playIndex(JSONObject options) {
        // An index at or past the list size is ignored and nothing is sent back.
        int index = new org.json.JSONObject(options).optInt("index", 0);
        if (index < MusicManager.get().getPlayList().size()) {
            MusicManager.get().playMusicByIndex(index);
        }
    }

    /**
     * 得到当前音频数据
     */
    @JSMethod
    public void getCurrentInfo(final JSCallback callback) {
        try {
            // data is rebuilt from the item's stored JSON (dic), so the reply carries every field
            // the caller sent, including keys SongInfo does not map; a JSONException sends the
            // failure reply.
            SongInfo songInfo = MusicManager.get().getCurrPlayingMusic();
            org.json.JSONObject result = new org.json.JSONObject();
            result.put("code", 0);
            result.put("data", new org.json.JSONObject(songInfo.getDic()));
            result.put("index", MusicManager.get().getCurrPlayingIndex());
            result.put("duration", MusicManager.get().getDuration());
            result.put("text", "当前播放音频数据");
            callback.invoke(result);
        } catch (JSONException e) {
            fail(callback);
        }
    }

    /**
     * 在前面添加音频数据
     */
    @JSMethod
    public void addDatasBefore(JSONObject options, final JSCallback callback) {
        org.json.JSONObject params = new org.json.JSONObject(options);
        JSONArray jsonArray = params.optJSONArray("data");
        // An absent or empty data array replies failure without touching the play list.
        if (jsonArray != null && jsonArray.length() > 0) {
            List<SongInfo> list = getSongInfos(jsonArray);
            List<SongInfo> playList = MusicManager.get().getPlayList();
            // New items go first: adding [a, b] before [c, d] gives [a, b, c, d]; every cover in
            // the combined list is queued for preloading, not just the new ones.
            list.addAll(playList);
            MusicManager.get().setPlayList(list);
            addCoverCache(list);
            success(callback);
        } else {
            fail(callback);
        }
    }

    /**
     * 在后面添加音频数据
     */
    @JSMethod
    public void addDatasAfter(JSONObject options, final JSCallback callback) {
        org.json.JSONObject params = new org.json.JSONObject(options);
        JSONArray jsonArray = params.optJSONArray("data");
        if (jsonArray != null && jsonArray.length() > 0) {
            List<SongInfo> list = getSongInfos(jsonArray);
            List<SongInfo> playList = MusicManager.get().getPlayList();
            // The list from getPlayList is extended in place and handed back through setPlayList,
            // e.g. [c, d] plus [a, b] gives [c, d, a, b]; again every cover is queued.
            playList.addAll(list);
            MusicManager.get().setPlayList(playList);
            addCoverCache(playList);
            success(callback);
        } else {
            fail(callback);
        }
    }

    /**
     * 更新播放列表
     */
    @JSMethod
    public void updateDatas(JSONObject options, final JSCallback callback) {
        // reset and the listener registration run before the data check, so a call with empty data
        // still resets the player and then replies failure.
        MusicManager.get().reset();
        MusicManager.get().addPlayerEventListener(this);
        org.json.JSONObject params = new org.json.JSONObject(options);
        JSONArray jsonArray = params.optJSONArray("data");
        if (jsonArray != null && jsonArray.length() > 0) {
            List<SongInfo> list = getSongInfos(jsonArray);
            MusicManager.get().setPlayList(list);
            addCoverCache(list);
            success(callback);
        } else {
            fail(callback);
        }
    }


    /**
     * 在指定位置插入音频数据
     */
    @JSMethod
    public void insertData(final JSONObject options, final JSCallback callback) {
        org.json.JSONObject params = new org.json.JSONObject(options);
        org.json.JSONObject jsonObject = params.optJSONObject("data");
        int index = params.optInt("index", 0);
        if (jsonObject != null) {
            SongInfo songInfo = getSongInfo(jsonObject);
            List<SongInfo> playList = MusicManager.get().getPlayList();
            // The index must be within 0 to size-1, so an item cannot be appended at the end; an
            // index outside that range leaves the list unchanged yet still replies success, and a
            // missing data object replies failure.
            if (index >= 0 && index < playList.size()) {
                playList.add(index, songInfo);
                MusicManager.get().setPlayList(playList);
                addCoverCache(playList);
            }
            success(callback);
        } else {
            fail(callback);
        }
    }

    /**
     * 删除指定位置的音频数据
     */
    @JSMethod
    public void deleteData(JSONObject options, final JSCallback callback) {
        org.json.JSONObject params = new org.json.JSONObject(options);
        // Without an index, 0 is used and the first item is removed; an out-of-range index replies
        // failure, and no covers are queued since nothing is added.
        int index = params.optInt("index", 0);
        List<SongInfo> playList = MusicManager.get().getPlayList();
        if (index >= 0 && index < playList.size()) {
            playList.remove(index);
            MusicManager.get().setPlayList(playList);
            success(callback);
        } else {
            fail(callback);
        }
    }

    /**
     * 增加组件
     */
    @JSMethod
    public void addComponent(JSONObject options, JSCallback callback) {
        // With no view, neither reply is sent and the callback is never invoked; a null options
        // map replies failure.
        if (view != null) {
            if (options != null) {
                try {
                    org.json.JSONObject component = new org.json.JSONObject(options);
                    view.addComponent(component);
                    success(callback);
                } catch (JSONException e) {
                    fail(callback);
                }
            } else {
                fail(callback);
            }
        }
    }

    /**
     * 更新组件
     */
    @JSMethod
    public void updateComponent(JSONObject options, JSCallback callback) {
        // Handled like addComponent: the component goes to view.addComponent, and with no view no
        // reply is sent.
        if (view != null) {
            if (options != null) {
                try {
                    org.json.JSONObject component = new org.json.JSONObject(options);
                    view.addComponent(component);
                    success(callback);
                } catch (JSONException e) {
                    fail(callback);
                }
            } else {
                fail(callback);
            }
        }
    }
    /**
     * 清理音频缓存
     */
    @JSMethod
    public void clearCache() {
        try {
            // Both caches use the UI context. An IOException from the song cache skips the image
            // cache clear, and any IOException is dropped with no event and no reply.
            CacheUtils.cleanSongCacheDir(mWXSDKInstance.getUIContext());
            new WebImageCache(mWXSDKInstance.getUIContext()).clear();
        } catch (IOException e) {
        }
    }

    /**
     * 当前音频播放数据切换
     */
    @Override
    public void onMusicSwitch(SongInfo songInfo) {
        // Code 5 carries the new track's stored JSON and its index; a JSONException drops the
        // message.
        try {
            int index = MusicManager.get().getCurrPlayingIndex();
            org.json.JSONObject result = new org.json.JSONObject();
            result.put("code", 5);
            result.put("data", new org.json.JSONObject(songInfo.getDic()));
            result.put("index", index);
            result.put("text", "当前播放音频数据");
            if (mWXSDKInstance != null) {
                JSONObject data = JSONObject.parseObject(result.toString());
                mWXSDKInstance.fireGlobalEventCallback("muCallback", data);
            }
        } catch (JSONException e) {

        }
    }

    /**
     * 音频开始播放
     */
    @Override
    public void onPlayerStart() {
        // mTimerTaskManager stays null until openWithoutView, so before that only the code 0
        // message goes out.
        if (mTimerTaskManager != null) {
            mTimerTaskManager.scheduleSeekBarUpdate();
        }
        JSONObject result = new JSONObject();
        result.put("code", 0);
        result.put("text", "正在播放");
        if (mWXSDKInstance != null) {
            mWXSDKInstance.fireGlobalEventCallback("muCallback", result);
        }
    }

    /**
     * 音频播放暂停
     */
    @Override
    public void onPlayerPause() {
        // As in onPlayerStart, a missing timer manager leaves just the code 1 message.
        if (mTimerTaskManager != null) {
            mTimerTaskManager.stopSeekBarUpdate();
        }
        JSONObject result = new JSONObject();
        result.put("code", 1);
        result.put("text", "播放暂停");
        if (mWXSDKInstance != null) {
            mWXSDKInstance.fireGlobalEventCallback("muCallback", result);
        }
    }

    /**
     * 音频播放完毕
     */
    @Override
    public void onPlayCompletion() {
        // Code 2 reports the end of one track; the end of the whole list is the code 7 message
        // from the progress task.
        JSONObject result = new JSONObject();
        result.put("code", 2);
        result.put("text", "播放结束");
        if (mWXSDKInstance != null) {
            mWXSDKInstance.fireGlobalEventCallback("muCallback", result);
        }
    }

    /**
     * 播放音频异常
     */
    @Override
    public void onError(String message) {
        JSONObject result = new JSONObject();
        // Player errors use code -1 with the player's message as text, the same code fail uses for
        // callback replies.
        result.put("code", -1);
        result.put("text", message);
        if (mWXSDKInstance != null) {
            mWXSDKInstance.fireGlobalEventCallback("muCallback", result);
        }
    }

    /**
     * 异步加载状态
     */
    @Override
    public void onAsyncLoading(boolean isLoading) {
        JSONObject result = new JSONObject();
        result.put("code", 3);
        result.put("text", "播放缓冲中");
        // Only the start of loading is reported; isLoading false sends nothing.
        if (isLoading && mWXSDKInstance != null) {
            mWXSDKInstance.fireGlobalEventCallback("muCallback", result);
        }
    }

    /**
     * Common reply for the list and component calls: code 0 with a fixed text, while fail below
     * sends code -1.
     */
    private void success(final JSCallback callback) {
        JSONObject data = new JSONObject();
        data.put("code", 0);
        data.put("text", "成功");
        callback.invoke(data);
    }

    private void fail(JSCallback callback) {
        JSONObject data = new JSONObject();
        data.put("code", -1);
        data.put("text", "失败");
        callback.invoke(data);
    }

    /**
     * x, y, w and h each read one key of the nested rect object; a missing rect or key gives 0,
     * e.g. rect {x:10, w:300} yields y = 0 and h = 0.
     */
    public int x(org.json.JSONObject options) {
        org.json.JSONObject query = options.optJSONObject("rect");
        if (null != query) {
            return query.optInt("x", 0);
        }
        return 0;
    }

    public int y(org.json.JSONObject options) {
        org.json.JSONObject query = options.optJSONObject("rect");
        if (null != query) {
            return query.optInt("y", 0);

        }
        return 0;
    }

    public int w(org.json.JSONObject options) {
        org.json.JSONObject query = options.optJSONObject("rect");
        if (null != query) {
            return query.optInt("w", 0);
        }
        return 0;
    }

    public int h(org.json.JSONObject options) {
        org.json.JSONObject query = options.optJSONObject("rect");
        if (null != query) {
            return query.optInt("h", 0);
        }
        return 0;
    }

    /**
     * 预加载图片
     */
    private void addCoverCache(List<SongInfo> list) {
        // A null or empty list queues nothing; otherwise each song's cover URL gets its own task,
        // including an empty string when pic was absent.
        final Context context = mWXSDKInstance.getUIContext();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                SongInfo songInfo = list.get(i);
                SmartImageTask task = new SmartImageTask(context, new WebImage(songInfo.getSongCover()));
                // The completion handler does nothing with the bitmap.
                task.setOnCompleteHandler(new SmartImageTask.OnCompleteHandler() {
                    @Override
                    public void onComplete(Bitmap bitmap) {
                    }
                });
                // Tasks are handed to the module's single-thread executor, so covers load one at a
                // time in list order, away from the calling thread.
                task.executeOn(mExecutorService);
            }
        }
    }

    /**
     * Maps JS keys to SongInfo: id, title, pic, albumName, music_url, duration, artist,
     * description and lrc; absent strings become empty and an absent duration 0, and the raw item
     * text is kept as dic for replies. A null or empty array gives an empty list, and each entry
     * must be a JSON object, since optJSONObject returns null for any other value.
     */
    private List<SongInfo> getSongInfos(JSONArray playList) {
        List<SongInfo> list = new ArrayList<>();
        if (playList != null && playList.length() > 0) {
            for (int i = 0; i < playList.length(); i++) {
                org.json.JSONObject music = playList.optJSONObject(i);
                SongInfo musicInfo = new SongInfo();
                musicInfo.setSongId(music.optString("id", ""));
                musicInfo.setSongName(music.optString("title", ""));
                musicInfo.setSongCover(music.optString("pic", ""));
                musicInfo.setAlbumName(music.optString("albumName", ""));
                musicInfo.setSongUrl(music.optString("music_url", ""));
                musicInfo.setDuration(music.optLong("duration", 0));
                musicInfo.setDic(music.toString());
                musicInfo.setArtist(music.optString("artist", ""));
                musicInfo.setDescription(music.optString("description", ""));
                musicInfo.setLyric(music.optString("lrc", ""));
                list.add(musicInfo);
            }
        }
        return list;
    }

    /**
     * Same key mapping as getSongInfos, for the single object that insertData receives.
     */
    private SongInfo getSongInfo(org.json.JSONObject jsonObject) {
        SongInfo musicInfo = new SongInfo();
        musicInfo.setSongId(jsonObject.optString("id", ""));
        musicInfo.setSongName(jsonObject.optString("title", ""));
        musicInfo.setSongCover(jsonObject.optString("pic", ""));
        musicInfo.setAlbumName(jsonObject.optString("albumName", ""));
        musicInfo.setSongUrl(jsonObject.optString("music_url", ""));
        musicInfo.setDuration(jsonObject.optLong("duration", 0));
        musicInfo.setArtist(jsonObject.optString("artist", ""));
        musicInfo.setDescription(jsonObject.optString("description", ""));
        musicInfo.setLyric(jsonObject.optString("lrc", ""));
        musicInfo.setDic(jsonObject.toString());
        return musicInfo;
    }
}
