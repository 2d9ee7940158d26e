/*
 * Wraps a ZegoExpressEngine for a two-party call in one room. start creates the engine, optionally
 * starts a camera preview, logs in, and publishes the local stream once login succeeds. Engine
 * callbacks are filtered to this room and the peer's stream, then posted to the main thread
 * through dispatch, which drops them once close has cleared the engine. The control methods call
 * the engine directly, so they need start to have run first; close must come last.
 */
package com.sollarel.ruready.hybrid;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import im.zego.zegoexpress.ZegoExpressEngine;
import im.zego.zegoexpress.callback.IZegoEventHandler;
import im.zego.zegoexpress.constants.ZegoAudioRoute;
import im.zego.zegoexpress.constants.ZegoPlayerState;
import im.zego.zegoexpress.constants.ZegoPublishChannel;
import im.zego.zegoexpress.constants.ZegoPublisherState;
import im.zego.zegoexpress.constants.ZegoRoomStateChangedReason;
import im.zego.zegoexpress.constants.ZegoScenario;
import im.zego.zegoexpress.constants.ZegoUpdateType;
import im.zego.zegoexpress.constants.ZegoVideoConfigPreset;
import im.zego.zegoexpress.constants.ZegoViewMode;
import im.zego.zegoexpress.entity.ZegoCanvas;
import im.zego.zegoexpress.entity.ZegoEngineProfile;
import im.zego.zegoexpress.entity.ZegoRoomConfig;
import im.zego.zegoexpress.entity.ZegoStream;
import im.zego.zegoexpress.entity.ZegoUser;
import im.zego.zegoexpress.entity.ZegoVideoConfig;

import java.util.ArrayList;

import org.json.JSONObject;

final class ZegoCallMedia {
    /**
     * Every listener call goes through dispatch, so each one runs on the main thread, and only
     * while the engine is still set.
     */
    interface Listener {
        void ready();
        void peerPlaying();
        void localFrame();
        void remoteFrame();
        void peerStreamLost();
        void speakerChanged(boolean speaker);
        void reconnecting();
        void failed();
    }

    private final String roomId;
    private final String localStream;
    private final String peerStream;
    private final TextureView remoteView;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private ZegoExpressEngine engine;
    private boolean frontCamera = true;

    /**
     * publisherIndex 1 pairs with peer 2, and any other index pairs with peer 1. For room "r" and
     * index 1, local is "r_1" and peer is "r_2". For index 2, local is "r_2" and peer is "r_1".
     */
    ZegoCallMedia(String roomId,int publisherIndex,TextureView remoteView,Listener listener){
        this.roomId = roomId;
        localStream = roomId + "_" + publisherIndex;
        peerStream = roomId + "_" + (publisherIndex == 1 ? 2 : 1);
        this.remoteView = remoteView;
        this.listener = listener;
    }

    /**
     * A null localView selects a voice call: the scenario is voice, the camera is off and audio is
     * not routed to the speaker. A non-null view selects video at the 720p preset, with a local
     * preview. A null engine from createEngine is raised as IllegalStateException.
     */
    void start(Application application,long appId,String token,TextureView localView){
        boolean video = localView != null;
        ZegoEngineProfile profile = new ZegoEngineProfile();
        profile.application = application;
        profile.appID = appId;
        profile.scenario = video ? ZegoScenario.STANDARD_VIDEO_CALL : ZegoScenario.STANDARD_VOICE_CALL;
        engine = ZegoExpressEngine.createEngine(profile,events());
        if(engine == null) throw new IllegalStateException("Unable to initialize ZEGOCLOUD");
        engine.enableCamera(video);
        engine.setAudioRouteToSpeaker(video);
        if(video){
            engine.setVideoConfig(new ZegoVideoConfig(ZegoVideoConfigPreset.PRESET_720P));
            engine.startPreview(canvas(localView));
        }
        ZegoRoomConfig config = new ZegoRoomConfig();
        config.token = token;
        // Caps the room at the two call parties.
        config.maxMemberCount = 2;
        // The user ID equals the local stream ID, which is why onRoomStreamUpdate requires the
        // peer's user ID to equal peerStream as well.
        engine.loginRoom(roomId,new ZegoUser(localStream),config,
                (error,data) -> dispatch(() -> {
                    // Any nonzero login error reports failure, and the local stream is then never
                    // published.
                    if(error != 0){
                        listener.failed();
                        return;
                    }
                    engine.startPublishingStream(localStream);
                    listener.ready();
                }));
    }

    private static ZegoCanvas canvas(TextureView view){
        ZegoCanvas canvas = new ZegoCanvas(view);
        canvas.viewMode = ZegoViewMode.ASPECT_FILL;
        return canvas;
    }

    /**
     * Posts to the main looper and checks the engine only when the task runs, so callbacks queued
     * before close are silently dropped.
     */
    private void dispatch(Runnable runnable){
        main.post(() -> {
            if(engine != null) runnable.run();
        });
    }

    private IZegoEventHandler events(){
        return new IZegoEventHandler(){
            @Override public void onRoomStreamUpdate(String room,ZegoUpdateType update,
                                                     ArrayList<ZegoStream> streams,JSONObject data){
                // Events for other rooms are ignored, and only a stream whose ID and owner ID both
                // equal peerStream is acted on.
                if(!roomId.equals(room)) return;
                for(ZegoStream stream : streams){
                    if(peerStream.equals(stream.streamID)
                            && stream.user != null && peerStream.equals(stream.user.userID)){
                        dispatch(() -> {
                            // A DELETE stops playback and reports loss. Any other update plays the
                            // stream, with a canvas only when a remote view exists, so voice calls
                            // play audio only.
                            if(update == ZegoUpdateType.DELETE){
                                engine.stopPlayingStream(peerStream);
                                listener.peerStreamLost();
                            }else if(remoteView == null){
                                engine.startPlayingStream(peerStream);
                            }else{
                                engine.startPlayingStream(peerStream,canvas(remoteView));
                            }
                        });
                    }
                }
            }

            @Override public void onPlayerStateUpdate(String stream,ZegoPlayerState state,
                                                      int error,JSONObject data){
                if(!peerStream.equals(stream)) return;
                if(state == ZegoPlayerState.PLAYING) dispatch(listener::peerPlaying);
                // A stop with error 0 is a normal stop and is not reported as loss.
                if(state == ZegoPlayerState.NO_PLAY && error != 0) dispatch(listener::peerStreamLost);
            }

            @Override public void onPublisherStateUpdate(String stream,ZegoPublisherState state,
                                                         int error,JSONObject data){
                if(localStream.equals(stream) && state == ZegoPublisherState.NO_PUBLISH && error != 0){
                    dispatch(listener::failed);
                }
            }

            @Override public void onRoomStateChanged(String room,ZegoRoomStateChangedReason reason,
                                                     int error,JSONObject data){
                if(!roomId.equals(room)) return;
                // Reasons not listed here, such as a successful login, produce no callback.
                switch(reason){
                    case LOGIN_FAILED:
                    case RECONNECT_FAILED:
                    case KICK_OUT:
                        dispatch(listener::failed);
                        break;
                    case RECONNECTING:
                        dispatch(listener::reconnecting);
                        break;
                }
            }

            @Override public void onPublisherCapturedVideoFirstFrame(ZegoPublishChannel channel){
                dispatch(listener::localFrame);
            }

            @Override public void onPlayerRenderVideoFirstFrame(String stream){
                if(peerStream.equals(stream)) dispatch(listener::remoteFrame);
            }

            @Override public void onAudioRouteChange(ZegoAudioRoute route){
                // Only the SPEAKER route reports true; every other route reports false.
                dispatch(() -> listener.speakerChanged(route == ZegoAudioRoute.SPEAKER));
            }

            @Override public void onFatalError(int error){
                dispatch(listener::failed);
            }
        };
    }

    void renewToken(String token){ engine.renewToken(roomId,token); }
    void muteMicrophone(boolean muted){ engine.muteMicrophone(muted); }
    void enableCamera(boolean enabled){ engine.enableCamera(enabled); }
    void setSpeaker(boolean enabled){ engine.setAudioRouteToSpeaker(enabled); }
    /**
     * The field flips before use, and because it starts true, the first flip selects the rear
     * camera.
     */
    void flipCamera(){ engine.useFrontCamera(frontCamera = !frontCamera); }

    void close(){
        // Clearing the field first makes dispatch discard pending callbacks and lets a repeated
        // close return early.
        ZegoExpressEngine closing = engine;
        engine = null;
        if(closing == null) return;
        try{
            closing.muteMicrophone(true);
            closing.enableCamera(false);
            closing.logoutRoom(roomId);
        }finally{
            // Runs in finally so the engine is destroyed even if mute, camera or logout throws.
            ZegoExpressEngine.destroyEngine(null);
        }
    }
}
