/*
 * Sets up direct WebRTC links between a hosting device and party guests, then carries media
 * requests over data channels without any relay. Each polled party state goes into update, which
 * runs on the single rtc thread. On the host it ends peers for members who left and answers new
 * guest offers; on a guest it creates one offering peer; in both cases it applies remote ICE
 * candidates. Local descriptions and candidates go back out through the Signaller on the timer
 * thread. A guest's Receiver calls open to get a Pipe, writes an HTTP-style GET and reads the
 * reply, while the host hands each incoming media channel to DevicePartyMedia to serve.
 */
package tv.nova.privateapp;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import livekit.org.webrtc.DataChannel;
import livekit.org.webrtc.IceCandidate;
import livekit.org.webrtc.MediaConstraints;
import livekit.org.webrtc.MediaStream;
import livekit.org.webrtc.PeerConnection;
import livekit.org.webrtc.PeerConnectionFactory;
import livekit.org.webrtc.SdpObserver;
import livekit.org.webrtc.SessionDescription;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host side is marked by a non-null host and the guest side by a null one. Every peer and
 * candidate change is funnelled through dispatch onto the rtc thread, so Peer fields need no
 * locks.
 */
final class DevicePartyPeers implements AutoCloseable {
    /**
     * One call sends one signalling request. A thrown exception becomes a handshake or
     * route-update failure on the peer that sent it.
     */
    interface Signaller {void send(JSONObject value) throws Exception;}
    /**
     * Default user-facing error, used whenever no more specific stage failure was recorded.
     */
    static final String BLOCKED="These networks could not connect directly. Try another Wi-Fi network. No media relay or extra provider connection was opened.";
    static PeerConnectionFactory factory;
    /**
     * Initialises the WebRTC library and builds the factory once per process, shared by every
     * instance; synchronized so that concurrent constructors cannot initialise twice.
     */
    static synchronized PeerConnectionFactory factory(Context context){
        if(factory==null){
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(
                    context.getApplicationContext()).createInitializationOptions());
            factory=PeerConnectionFactory.builder().createPeerConnectionFactory();
        }
        return factory;
    }

    final PeerConnectionFactory engine;
    /**
     * Single thread that serialises all peer-connection calls and Peer state changes; tasks are
     * queued through dispatch.
     */
    final ExecutorService rtc=Executors.newSingleThreadExecutor();
    /**
     * Runs timeouts, delayed publishing and the blocking Signaller sends, keeping network waits
     * off the rtc thread.
     */
    final ScheduledExecutorService timer=Executors.newSingleThreadScheduledExecutor();
    final Signaller signal;
    final String code; final String profile; final int version;
    final String self; final DevicePartyMedia host; final List<PeerConnection.IceServer> servers;
    /**
     * The host keys one Peer per guest member; a guest holds exactly one Peer, keyed by its own
     * deviceSelf.
     */
    final Map<String,Peer> peers=new ConcurrentHashMap<>();
    /**
     * Completed when a guest creates its Peer so that open can wait for it; completed
     * exceptionally by close.
     */
    final CompletableFuture<Peer> guestPeer=new CompletableFuture<>();
    /**
     * Empty means no failure has been recorded; otherwise it holds the message later reported by
     * open.
     */
    volatile boolean closed; volatile String error="";

    /**
     * Uses a single public STUN server when the caller supplies none.
     */
    DevicePartyPeers(Context context,JSONObject state,String profile,DevicePartyMedia host,
                     Signaller signal){
        this(context,state,profile,host,signal,Collections.singletonList(
                PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer()));
    }

    /**
     * Reads the party code, own member id and media version once, then applies the same state as
     * the first update.
     */
    DevicePartyPeers(Context context,JSONObject state,String profile,DevicePartyMedia host,
                     Signaller signal,List<PeerConnection.IceServer> servers){
        engine=factory(context); this.signal=signal; this.profile=profile; this.host=host;
        // Only STUN servers are accepted; TURN relays are refused.
        for(PeerConnection.IceServer server:servers)for(String url:server.urls)
            if(!url.startsWith("stun:")&&!url.startsWith("stuns:"))
                throw new IllegalArgumentException("Media relay is disabled");
        this.servers=servers;
        code=state.optString("code"); self=state.optString("deviceSelf");
        version=state.optInt("mediaVersion"); update(state);
    }

    /**
     * After close shuts rtc down, queued work is silently dropped, so late WebRTC callbacks become
     * no-ops.
     */
    void dispatch(Runnable runnable){
        try{rtc.execute(runnable);}catch(RejectedExecutionException ignored){}
    }
    /**
     * Lets a caller keep this instance only while it is open and the host object, party code and
     * media version all still match the new state.
     */
    boolean matches(JSONObject state,DevicePartyMedia current){
        return !closed&&host==current&&code.equals(state.optString("code"))
                &&version==state.optInt("mediaVersion");
    }

    /**
     * The arrays are read on the caller's thread and captured; the task may run after closed
     * flips, hence the second check inside it.
     */
    void update(JSONObject state){
        if(closed)return;
        JSONArray values=state.optJSONArray("peerSignals");
        JSONArray members=state.optJSONArray("deviceMembers");
        // Any failure here, such as malformed JSON or a peer that cannot be created, only records
        // BLOCKED; it is not rethrown.
        dispatch(()->{if(closed)return; try{
            if(host!=null){
                Set<String> live=new HashSet<>();
                for(int i=0;members!=null&&i<members.length();i++)
                    live.add(members.getJSONObject(i).optString("member"));
                // Ends and removes peers whose member no longer appears in deviceMembers; the key
                // set is copied so that removal is safe while iterating.
                for(String member:new ArrayList<>(peers.keySet())) if(!live.contains(member)){
                    Peer old=peers.remove(member); if(old!=null)old.end();
                }
                for(int i=0;values!=null&&i<values.length();i++){
                    JSONObject item=values.getJSONObject(i);
                    String member=item.optString("member"); String nonce=item.optString("nonce");
                    // Skips signals unless the member is exactly 64 lowercase hex characters and
                    // currently live.
                    if(!member.matches("[a-f0-9]{64}")||!live.contains(member))continue;
                    Peer peer=peers.get(member);
                    // A new nonce means the guest started a new attempt, so the old connection is
                    // ended and replaced. The answer is created only after the remote offer has
                    // been set.
                    if(peer==null||!peer.nonce.equals(nonce)){
                        if(peer!=null)peer.end();
                        peer=new Peer(member,nonce,false); peers.put(member,peer); Peer active=peer;
                        peer.remote(item.optString("offer"),SessionDescription.Type.OFFER,
                                ()->active.create(false));
                    }
                    // Runs on every poll; candidates already applied are filtered out in flushIce.
                    peer.applyIce(item.optJSONArray("ice"));
                }
            }else{
                Peer peer=peers.get(self);
                if(peer==null){
                    // The nonce is a random UUID with its dashes removed, giving 32 hex characters
                    // that tie later host answers to this attempt.
                    peer=new Peer(self,UUID.randomUUID().toString().replace("-",""),true);
                    peers.put(self,peer); guestPeer.complete(peer);
                    // The control channel is created before the offer, so the offer already
                    // contains a data-channel section.
                    peer.control=peer.pc.createDataChannel("nova-control",new DataChannel.Init());
                    peer.create(true);
                }
                for(int i=0;values!=null&&i<values.length();i++){
                    // Ignores answers and candidates addressed to an older nonce.
                    JSONObject item=values.getJSONObject(i); if(!peer.nonce.equals(item.optString("nonce")))continue;
                    // The answer is applied once; remoteSet blocks repeats from later polls.
                    if(!item.isNull("answer")&&!item.optString("answer").isEmpty()&&!peer.remoteSet)
                        peer.remote(item.optString("answer"),SessionDescription.Type.ANSWER,()->{});
                    peer.applyIce(item.optJSONArray("ice"));
                }
            }
        }catch(Exception failure){error=BLOCKED;}});
    }

    /**
     * Waits up to 40 seconds for the guest Peer, then up to 40 more inside Peer.open. Non-IO
     * failures, including timeouts, are rethrown as IOException with BLOCKED.
     */
    Pipe open() throws IOException{
        if(closed)throw new IOException(BLOCKED);
        try{return guestPeer.get(40,TimeUnit.SECONDS).open();}
        catch(Exception failure){throw failure instanceof IOException?(IOException)failure:new IOException(BLOCKED,failure);}
    }
    /**
     * The fixed URI that Receiver requires before opening.
     */
    static Uri address(){return Uri.parse("novaparty://peer/media");}

    /**
     * Idempotent. It wakes any waiting open first, cancels pending timer tasks, then ends all
     * peers on rtc. rtc.shutdown is the last queued task, so work already queued still runs first.
     */
    @Override public void close(){
        if(closed)return; closed=true; guestPeer.completeExceptionally(new IOException("Party ended"));
        timer.shutdownNow(); dispatch(()->{ for(Peer peer:peers.values())peer.end(); peers.clear(); rtc.shutdown(); });
    }

    /**
     * One RTCPeerConnection for a given member and nonce. WebRTC calls these observer methods on
     * its own threads, and they re-dispatch to rtc.
     */
    final class Peer implements PeerConnection.Observer{
        final String member,nonce; final boolean guest; final PeerConnection pc; DataChannel control;
        final Set<Pipe> pipes=ConcurrentHashMap.newKeySet(); final CompletableFuture<Void> connected=new CompletableFuture<>();
        /**
         * remoteReady turns true once the remote description is applied; remote candidates
         * arriving before that wait in remoteIce.
         */
        volatile boolean remoteReady,remoteSet,published,handshakeSent,ended; volatile String phase="creating"; String icePublished="";
        /**
         * At most 32 local candidates are kept. remoteIce is keyed by candidate line, so a
         * candidate repeated in later polls overwrites rather than duplicates.
         */
        final JSONArray localIce=new JSONArray(); final LinkedHashMap<String,IceCandidate> remoteIce=new LinkedHashMap<>();
        final Set<String> appliedIce=new HashSet<>(); boolean iceScheduled;
        /**
         * If neither CONNECTED nor COMPLETED is reached within 35 seconds, the peer is ended with
         * BLOCKED. That is shorter than the 40-second wait in open, so open reports this failure
         * rather than timing out.
         */
        Peer(String member,String nonce,boolean guest){
            this.member=member; this.nonce=nonce; this.guest=guest;
            PeerConnection.RTCConfiguration config=new PeerConnection.RTCConfiguration(servers);
            config.sdpSemantics=PeerConnection.SdpSemantics.UNIFIED_PLAN;
            config.iceTransportsType=PeerConnection.IceTransportsType.ALL;
            pc=engine.createPeerConnection(config,this); if(pc==null)throw new IllegalStateException("Peer unavailable");
            timer.schedule(()->{if(!connected.isDone()){error=BLOCKED;connected.completeExceptionally(new IOException(BLOCKED));dispatch(Peer.this::end);}},35,TimeUnit.SECONDS);
        }
        /**
         * Creates an offer on a guest and an answer on the host, then sets it as the local
         * description.
         */
        void create(boolean offer){
            Sdp observer=new Sdp(){
                @Override public void onCreateSuccess(SessionDescription description){ if(ended)return; phase="local";
                    pc.setLocalDescription(new Sdp(){
                        // Publishes at once if gathering has already finished; otherwise it
                        // retries after 300 ms. onIceGatheringChange also publishes on completion,
                        // and the published flag makes only the first call count.
                        @Override public void onSetSuccess(){if(pc.iceGatheringState()==PeerConnection.IceGatheringState.COMPLETE)publish();else timer.schedule(()->dispatch(Peer.this::publish),300,TimeUnit.MILLISECONDS);}
                        @Override public void onSetFailure(String reason){failed("local description");}
                    },description);
                }
                @Override public void onCreateFailure(String reason){failed("description creation");}
            };
            if(offer)pc.createOffer(observer,new MediaConstraints()); else pc.createAnswer(observer,new MediaConstraints());
        }
        /**
         * Applies the remote description once. On success it flushes buffered candidates, then
         * runs next; the host uses next to create its answer.
         */
        void remote(String sdp,SessionDescription.Type type,Runnable next){
            if(ended||remoteSet)return; remoteSet=true; phase="remote";
            pc.setRemoteDescription(new Sdp(){
                @Override public void onSetSuccess(){remoteReady=true;dispatch(()->{flushIce();next.run();});}
                @Override public void onSetFailure(String reason){failed("remote description");}
            },new SessionDescription(type,sdp));
        }
        /**
         * Records which stage failed in both error and phase, and fails connected so a waiting
         * open returns that message.
         */
        void failed(String stage){error="Direct-connection "+stage+" failed. Leave the party and rejoin.";
            phase=stage+" failed"; connected.completeExceptionally(new IOException(error));}
        /**
         * Sends the local SDP once, labelled offer on a guest and answer on the host. The send
         * runs on timer because it may block. Only after it succeeds is handshakeSent set and the
         * candidates gathered so far sent.
         */
        void publish(){if(ended||published||pc.getLocalDescription()==null)return; published=true;
            phase="published"; SessionDescription local=pc.getLocalDescription();
            JSONObject request=NovaApi.json("action","signal","protocol",5,"code",code,
                    "profileId",profile,"mediaVersion",version,"member",member,"nonce",nonce,
                    "stage",guest?"offer":"answer","sdp",local.description);
            timer.execute(()->{try{if(!closed&&!ended){signal.send(request);handshakeSent=true;dispatch(Peer.this::sendIce);}}
            catch(Exception failure){error="Direct-connection handshake failed. Leave the party and rejoin.";
                connected.completeExceptionally(new IOException(error));}});
        }
        // Relay candidates are dropped so media only flows over direct routes.
        void applyIce(JSONArray values){if(ended)return;
            for(int i=0;values!=null&&i<Math.min(32,values.length());i++){JSONObject item=values.optJSONObject(i);
                if(item==null)continue;String line=item.optString("candidate");
                if(line.isEmpty()||line.contains(" typ relay"))continue;
                remoteIce.put(line,new IceCandidate(item.optString("mid"),item.optInt("line"),line));}
            flushIce();}
        /**
         * Does nothing until the remote description is set. appliedIce ensures each candidate line
         * is passed to the peer connection only once across repeated polls.
         */
        void flushIce(){if(!remoteReady||ended)return; for(Map.Entry<String,IceCandidate>entry:remoteIce.entrySet())if(appliedIce.add(entry.getKey()))pc.addIceCandidate(entry.getValue());}
        /**
         * Sends the whole cumulative candidate list and skips sending when its JSON text equals
         * the last one sent. Clearing iceScheduled lets the next new candidate schedule another
         * batch.
         */
        void sendIce(){iceScheduled=false;if(ended||!handshakeSent||localIce.length()==0)return;String value=localIce.toString();if(value.equals(icePublished))return;icePublished=value;JSONObject request=NovaApi.json("action","signal","protocol",5,"code",code,"profileId",profile,"mediaVersion",version,"member",member,"nonce",nonce,"stage","ice","candidates",new JSONArray());try{request.put("candidates",new JSONArray(value));}catch(JSONException ignored){return;}timer.execute(()->{try{if(!closed&&!ended)signal.send(request);}catch(Exception failure){failed("route update");}});}

        /**
         * Waits up to 40 seconds for ICE to connect. It then opens a fresh media channel on rtc,
         * allowing at most two per peer, waits up to 5 seconds for it to be created and 10 seconds
         * for it to open.
         */
        Pipe open() throws IOException{
            try{connected.get(40,TimeUnit.SECONDS);}
            catch(Exception failure){throw new IOException(error.isEmpty()?BLOCKED:error,failure);}
            CompletableFuture<Pipe> future=new CompletableFuture<>();
            dispatch(()->{try{
                if(ended)throw new IOException(BLOCKED);if(pipes.size()>=2)throw new IOException("Too many simultaneous media reads");
                DataChannel channel=pc.createDataChannel("nova-media-"+UUID.randomUUID(),new DataChannel.Init());
                Pipe pipe=new Pipe(channel,Peer.this);pipes.add(pipe);future.complete(pipe);
            }catch(Exception failure){future.completeExceptionally(failure);}});
            try{Pipe pipe=future.get(5,TimeUnit.SECONDS);pipe.ready.get(10,TimeUnit.SECONDS);return pipe;}
            catch(Exception failure){throw new IOException(error.isEmpty()?BLOCKED:error,failure);}
        }
        /**
         * Idempotent teardown: fails connected, aborts every pipe, closes the control channel,
         * then closes and disposes the peer connection.
         */
        void end(){if(ended)return;ended=true;connected.completeExceptionally(new IOException(BLOCKED));
            for(Pipe pipe:pipes)pipe.abort();pipes.clear();if(control!=null){control.close();control.dispose();control=null;}pc.close();pc.dispose();}
        /**
         * Batches candidates: once the handshake is sent, the first new candidate schedules a send
         * one second later, and later ones join it. Candidates found earlier are sent by publish.
         */
        public void onIceCandidate(IceCandidate candidate){dispatch(()->{if(ended||localIce.length()>=32||candidate.sdp.contains(" typ relay"))return;localIce.put(NovaApi.json("mid",candidate.sdpMid,"line",candidate.sdpMLineIndex,"candidate",candidate.sdp));if(handshakeSent&&!iceScheduled){iceScheduled=true;timer.schedule(()->dispatch(Peer.this::sendIce),1,TimeUnit.SECONDS);}});}
        public void onIceGatheringChange(PeerConnection.IceGatheringState state){if(state==PeerConnection.IceGatheringState.COMPLETE)dispatch(Peer.this::publish);}
        /**
         * CONNECTED or COMPLETED releases open, FAILED ends the peer with BLOCKED, and every state
         * is recorded in phase.
         */
        public void onIceConnectionChange(PeerConnection.IceConnectionState state){phase="ice "+state.name(); if(state==PeerConnection.IceConnectionState.CONNECTED||state==PeerConnection.IceConnectionState.COMPLETED)connected.complete(null);if(state==PeerConnection.IceConnectionState.FAILED){error=BLOCKED;connected.completeExceptionally(new IOException(BLOCKED));dispatch(Peer.this::end);}}
        /**
         * Keeps the first incoming control channel. On the host, each media channel, up to two,
         * becomes a Pipe served on host.clients; if that executor refuses, the pipe is aborted.
         * Every other channel is closed.
         */
        public void onDataChannel(DataChannel channel){dispatch(()->{if(ended){channel.dispose();return;}if(channel.label().equals("nova-control")&&control==null){control=channel;return;}if(!guest&&channel.label().startsWith("nova-media-")&&pipes.size()<2){Pipe pipe=new Pipe(channel,Peer.this);pipes.add(pipe);try{host.clients.execute(()->host.serve(pipe));}catch(RejectedExecutionException ignored){pipe.abort();}return;}channel.close();channel.dispose();});}
        /**
         * The remaining observer callbacks are required by the interface but carry nothing used
         * here.
         */
        public void onSignalingChange(PeerConnection.SignalingState state){}
        public void onAddStream(MediaStream stream){}
        public void onIceCandidatesRemoved(IceCandidate[] candidates){}
        public void onIceConnectionReceivingChange(boolean receiving){}
        public void onRemoveStream(MediaStream stream){}
        public void onRenegotiationNeeded(){}
    }

    // Frames carry a one-byte kind: 0 is a data chunk, 1 returns read credit to the sender.
    final class Pipe extends Socket implements DataChannel.Observer{
        /**
         * The window is 16 full chunks: a sender may have 256 KiB that the receiver has not yet
         * credited back.
         */
        static final int CHUNK=16*1024,WINDOW=256*1024; final DataChannel channel; final Peer peer;
        final CompletableFuture<Void> ready=new CompletableFuture<>();
        /**
         * lock guards the queue and every counter below, and is the monitor that readers, senders
         * and close wait on.
         */
        final ArrayDeque<byte[]>queue=new ArrayDeque<>(); final Object lock=new Object();
        /**
         * offset is the read position inside the head chunk, queued is unread bytes held here, and
         * outstanding is bytes sent but not yet credited back.
         */
        int offset,queued,outstanding; boolean disposed,done;
        /**
         * Checks the state immediately, so a channel that is already open, such as one the host
         * received, completes ready at once.
         */
        Pipe(DataChannel channel,Peer peer){this.channel=channel;this.peer=peer;channel.registerObserver(this);onStateChange();}
        /**
         * Wakes senders waiting for the channel's buffered amount to drop.
         */
        public void onBufferedAmountChange(long value){synchronized(lock)
        {lock.notifyAll();}}
        /**
         * OPEN completes ready. CLOSED marks the pipe done, so readers drain what is queued and
         * then see end of stream, and senders fail.
         */
        public void onStateChange(){synchronized(lock){if(channel.state()==DataChannel.State.OPEN)ready.complete(null);
            if(channel.state()==DataChannel.State.CLOSED){done=true;ready.completeExceptionally(new IOException("Peer disconnected"));}lock.notifyAll();}}
        /**
         * Any malformed frame aborts the pipe. Credit must be exactly four bytes and between 1 and
         * outstanding. Data must be 1 to 16384 bytes and fit the window; for example, 250000
         * queued plus 16384 more exceeds 262144, so the pipe aborts.
         */
        public void onMessage(DataChannel.Buffer buffer){ByteBuffer value=buffer.data;if(!buffer.binary||value.remaining()<1)
            {abort();return;}int kind=Byte.toUnsignedInt(value.get());synchronized(lock){if(done)return;
            if(kind==1){if(value.remaining()!=4){abort();return;}int bytes=value.getInt();
                if(bytes<=0||bytes>outstanding){abort();return;}outstanding-=bytes;lock.notifyAll();return;}
            if(kind!=0||value.remaining()==0||value.remaining()>CHUNK||queued+value.remaining()>WINDOW){abort();return;}
            byte[]chunk=new byte[value.remaining()];value.get(chunk);queue.add(chunk);queued+=chunk.length;lock.notifyAll();}}
        /**
         * Splits writes into chunks; 40000 bytes go as 16384, 16384 and 7232. Each chunk gets its
         * own 30-second deadline and reserves credit before sending.
         */
        void send(byte[] bytes,int start,int length) throws IOException{int end=start+length;
            while(start<end){int size=Math.min(CHUNK,end-start); long deadline=System.nanoTime()+TimeUnit.SECONDS.toNanos(30);
                synchronized(lock){while(!done&&(outstanding+size>WINDOW||channel.bufferedAmount()>WINDOW))waitUntil(deadline);
                    if(done)throw new IOException("Peer disconnected"); outstanding+=size;}
                ByteBuffer frame=ByteBuffer.allocate(size+1).put((byte)0).put(bytes,start,size); frame.flip();
                if(!channel.send(new DataChannel.Buffer(frame,true)))throw new IOException("Direct connection is busy");
                start+=size;}
        }
        /**
         * Sleeps at most 100 ms at a time so conditions that send no notify, such as
         * bufferedAmount, are rechecked. Once the deadline passes it throws
         * SocketTimeoutException.
         */
        void waitUntil(long deadline)throws IOException{long nanos=deadline-System.nanoTime();
            if(nanos<=0)throw new SocketTimeoutException("Direct connection stalled"); try{
                long pause=Math.min(nanos, TimeUnit.MILLISECONDS.toNanos(100));
                TimeUnit.NANOSECONDS.timedWait(lock,pause);}
            catch(InterruptedException failure){Thread.currentThread().interrupt();throw new IOException("Party ended",failure);}}
        /**
         * A read copies from one chunk at most. It then returns exactly that many bytes of credit
         * to the sender, whose outstanding count drops by the same amount.
         */
        final InputStream input=new InputStream(){
            @Override public int read()throws IOException{byte[] one=new byte[1];int count=read(one,0,1);return count<0?-1:Byte.toUnsignedInt(one[0]);}
            // Waits up to 30 seconds for data and returns -1 only once the pipe is done and the
            // queue is empty.
            @Override public int read(byte[] out,int off,int length)throws IOException{if(length==0)return 0;int count;synchronized(lock){long deadline=System.nanoTime()+TimeUnit.SECONDS.toNanos(30);while(queue.isEmpty()&&!done)waitUntil(deadline);if(queue.isEmpty())return -1;
                byte[] chunk=queue.peek();count=Math.min(length,chunk.length-offset);System.arraycopy(chunk,offset,out,off,count);offset+=count;queued-=count;if(offset==chunk.length){queue.remove();offset=0;}}
                ByteBuffer credit=ByteBuffer.allocate(5).put((byte)1).putInt(count);credit.flip();channel.send(new DataChannel.Buffer(credit,true));return count;}
        };
        final OutputStream output=new OutputStream(){
            // A single-byte write is sent as its own one-byte frame.
            @Override public void write(int value)throws IOException{write(new byte[]{(byte)value});}
            @Override public void write(byte[] bytes,int off,int length)throws IOException{send(bytes,off,length);}
        };
        @Override public InputStream getInputStream(){return input;}
        @Override public OutputStream getOutputStream(){return output;}
        /**
         * Waits up to 30 seconds for the far side to credit every byte sent, so unread data is not
         * cut off, then aborts whether or not that happened.
         */
        @Override public void close(){
            synchronized(lock){long deadline=System.nanoTime()+TimeUnit.SECONDS.toNanos(30);
                try{while(!done&&outstanding>0)waitUntil(deadline);}catch(IOException ignored){}
            }
            abort();
        }
        /**
         * Idempotent. Channel teardown is queued on rtc and skipped once rtc is shut down.
         */
        void abort(){synchronized(lock){if(disposed)return;disposed=true;done=true;ready.completeExceptionally(new IOException("Peer disconnected"));lock.notifyAll();}
            peer.pipes.remove(this); if(!rtc.isShutdown())dispatch(()->{channel.unregisterObserver();channel.close();channel.dispose();});
        }
    }

    /**
     * Media3 data source used on a guest. Each open makes a new Pipe, sends one HTTP/1.1 GET with
     * a bearer token and an optional Range header, and streams the body.
     */
    static final class Receiver extends BaseDataSource{
        final Supplier<DevicePartyPeers>peers;final Supplier<JSONObject>endpoint;
        Pipe pipe;InputStream input;Uri uri;long remaining;boolean opened;
        Receiver(Supplier<DevicePartyPeers>peers,Supplier<JSONObject>endpoint){super(true);this.peers=peers;this.endpoint=endpoint;}
        /**
         * Requires an endpoint marked internet, the exact address URI, and a guest-side instance,
         * which has a null host.
         */
        @Override public long open(DataSpec spec)throws IOException{
            transferInitializing(spec);JSONObject peerEndpoint=endpoint.get();if(peerEndpoint==null||
                    !peerEndpoint.optBoolean("internet")||!spec.uri.equals(address()))throw new IOException("Invalid direct party link");
            DevicePartyPeers current=peers.get();if(current==null||current.host!=null)throw new IOException(BLOCKED);
            // Position 1000 with length 500 gives "bytes=1000-1499", and position 1000 with no
            // length gives "bytes=1000-". Position 0 with no length sends no Range.
            try{pipe=current.open();uri=address();String range=spec.position>0||spec.length!=C.LENGTH_UNSET?"Range: bytes="+spec.position+"-"+(spec.length==C.LENGTH_UNSET?"":spec.position+spec.length-1)+"\r\n":"";
                String request="GET /media HTTP/1.1\r\nAuthorization: Bearer "+peerEndpoint.optString("authorization")+"\r\n"+range+"\r\n";
                pipe.output.write(request.getBytes(StandardCharsets.US_ASCII));input=pipe.input;String status=DevicePartyMedia.line(input,1024);
                // Only 200 or 206 is accepted, and a 403 in the status line becomes a party-access
                // message.
                if(!status.startsWith("HTTP/1.1 200 ")&&!status.startsWith("HTTP/1.1 206 "))throw new IOException(status.contains("403")?"Party access ended":"Host source unavailable");
                // A request from a non-zero position requires 206, because a 200 would start from
                // byte zero.
                if(spec.position>0&&!status.startsWith("HTTP/1.1 206 "))throw new IOException("Host cannot seek");
                // Reads header lines until the blank line, capping the total characters at 8192.
                // The value after the 15-character "content-length:" prefix is parsed.
                long length=-1;for(int total=0;;){String item=DevicePartyMedia.line(input,2048);total+=item.length();if(total>8192)throw new IOException("Invalid media response");if(item.isEmpty())break;if(item.toLowerCase(Locale.ROOT).startsWith("content-length:"))length=Long.parseLong(item.substring(15).trim());}
                // remaining is the smaller of the requested length and Content-Length when both
                // are known, whichever one is known otherwise, or -1 when neither is.
                if(spec.length!=C.LENGTH_UNSET)length=length<0?spec.length:Math.min(spec.length,length);remaining=length;opened=true;transferStarted(spec);return remaining;
            }catch(Exception failure){close();throw failure instanceof IOException?(IOException)failure:new IOException(BLOCKED,failure);}
        }
        /**
         * Never asks for more than remaining. Stream end before the expected length throws
         * EOFException, and when the length is unknown (-1) it reads until the stream ends.
         */
        @Override public int read(byte[] out,int off,int length)throws IOException{if(length==0)return 0;if(remaining==0)return -1;InputStream stream=input;if(stream==null)throw new IOException("Host disconnected");int count=stream.read(out,off,remaining>=0?(int)Math.min(length,remaining):length);if(count<0){if(remaining>0)throw new EOFException("Host disconnected");return -1;}if(remaining>=0)remaining-=count;bytesTransferred(count);return count;}
        @Override public Uri getUri(){return uri;}
        /**
         * Aborts the pipe rather than closing it gracefully, and reports transferEnded only if
         * open got as far as transferStarted.
         */
        @Override public void close(){if(pipe!=null)pipe.abort();pipe=null;input=null;uri=null;if(opened){opened=false;transferEnded();}}
    }

    /**
     * No-op adapter, so the anonymous SDP observers override only the callbacks they use.
     */
    static class Sdp implements SdpObserver{
        public void onCreateSuccess(SessionDescription description){}
        public void onSetSuccess(){}
        public void onCreateFailure(String reason){}
        public void onSetFailure(String reason){}
    }
}
