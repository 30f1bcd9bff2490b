/*
 * Draws and drives a remote-control TV screen on a fixed 960x540 virtual canvas that is scaled and
 * letterboxed to the view. It has three modes. Pairing, before a Mac is paired, has an on-screen
 * keypad for a six-digit code or a manual address. Standby is paired with no video and shows
 * status and action buttons. Playback lays a fading transport bar, a buffering spinner and
 * captions over the video. A library overlay can sit on top of standby or playback. Callers push
 * state in through showPair, standby, playing, transport and the JSON snapshot methods. Key and
 * touch input is turned into Actions callbacks.
 */
package io.lannolor.tv;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import org.json.JSONObject;

final class TvScreen extends View {
    /**
     * Outgoing requests; control carries an action name plus a numeric argument, which is the
     * target position for "seek" and 0 everywhere else in this class.
     */
    interface Actions {
        void pair(String address, String code); void control(String action, long value);
        void disconnect();
        void leave();
    }
    private static final int MUTED=0xffb5bfd4, CORAL=0xffff6849, WHITE=0xfff6f7fb;
    /**
     * A 3x4 digit pad; index 12 is a single wide key drawn 277 wide that switches to manual
     * address entry.
     */
    private static final String[] CODE_KEYS={"1","2","3","4","5","6","7","8","9","清空","0","删除","手动输入 Mac 地址"};
    /**
     * Five rows of three; index 12 clears, 13 deletes and 14 confirms the draft address.
     */
    private static final String[] IP_KEYS={"1","2","3","4","5","6","7","8","9",".","0",":","清空","删除","确认"};
    /**
     * onDraw picks one of these three button rows from canRetry and canCancel, and libraryKey maps
     * standbyFocus back onto the same indexes.
     */
    private static final String[] ERROR_ACTIONS={"重试","选片","停止"};
    private static final String[] LOADING_ACTIONS={"选片","取消加载"};
    private static final String[] IDLE_ACTIONS={"收藏与播放记录"};
    private final Actions actions; private final Drawable mark; private final CaptionLayer subtitles=new CaptionLayer();
    private final TextPaint ink=new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring=new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Shader bloom=new RadialGradient(938f,5f,480f,0x24ff6849,0,Shader.TileMode.CLAMP);
    private final Shader nebula=new RadialGradient(45f,545f,510f,0x294761c4,0,Shader.TileMode.CLAMP);
    private final TvLibrary library=new TvLibrary();
    /**
     * focus indexes the active keypad array and starts at 4, the middle key. queueVersion is the
     * last "queueVersion" seen from a snapshot.
     */
    private ValueAnimator animator; private String address="",draft="",code="",feedback="",headline="",detail="",title=""; private boolean manual,editing,paired,connecting,video,canBrowse,canRetry,canCancel; private int focus=4,standbyFocus,queueVersion;
    private String tvSession="",standbyError="";
    private float opacity;
    /**
     * remote is the live control state. outgoing is a frozen copy drawn while the bar fades out.
     * bufferAt is 0 when not buffering, otherwise the time the spinner becomes due. infoUntil is
     * the controls deadline, 0 when hidden. backUntil ends the double-back window.
     */
    private final RemoteControls remote=new RemoteControls(); private final RemoteControls outgoing=new RemoteControls(); private long position,duration,bufferAt,infoUntil,backUntil; private boolean paused,live,hasCaptions;
    /**
     * Kept as fields so removeCallbacks can match the same Runnable instances that were posted.
     */
    private String notice=""; private final Runnable commit=this::commitSeek,hide=this::autoHide;
    private final TransportBar bar=new TransportBar();
    /**
     * The mark bounds are in virtual 960x540 coordinates, and the view must be focusable to
     * receive key events.
     */
    TvScreen(Context context,Actions actions){super(context);this.actions=actions;mark=context.getDrawable(R.drawable.mark);mark.setBounds(53,34,85,66);setFocusable(true);setFocusableInTouchMode(true);}
    boolean hasPicture(){return video;}
    /**
     * When the controls are hidden, the video is seekable and no spinner is pending, the timeline
     * panel is shown first.
     */
    void changingRange(){if(infoUntil==0&&remote.seekable&&bufferAt==0){remote.timeline();reveal();}buffering(true);}
    /**
     * Ignored without video or when the state is unchanged. The 400 ms delay keeps short stalls
     * from showing a spinner. Ending a stall while the controls are up calls reveal, which re-arms
     * the hide timer that autoHide skipped during buffering.
     */
    void buffering(boolean active){if(!video||active==(bufferAt!=0))return;bufferAt=active?SystemClock.elapsedRealtime()+400:0;if(active)postInvalidateDelayed(400);else{if(infoUntil!=0)reveal();invalidate();}}
    /**
     * The arc turns once every 900 ms: 450 ms after bufferAt it starts at 450*.4-90 = 90 degrees.
     * The 33 ms repost keeps it animating for as long as onDraw keeps calling this.
     */
    private void drawBuffering(Canvas canvas,long now){ring.setStyle(Paint.Style.FILL);ring.setColor(0x73000000);canvas.drawCircle(480,270,22,ring);ring.setColor(WHITE);ring.setStyle(Paint.Style.STROKE);ring.setStrokeCap(Paint.Cap.ROUND);ring.setStrokeWidth(2.5f);canvas.drawArc(467,257,493,283,(now-bufferAt)%900*.4f-90,255,false,ring);postInvalidateDelayed(33);}
    /**
     * Returns to code entry with an empty code, dropping library, transport and caption state.
     */
    void showPair(String address,String feedback){disconnectLibrary();resetTransport();subtitles.update(null);hasCaptions=false;this.address=address;video=manual=editing=connecting=paired=false;code="";this.feedback=feedback;focus=4;infoUntil=backUntil=0;invalidate();}
    /**
     * A discovered address only replaces the shown one while the user is idle on code entry, so it
     * never overwrites a manual address or an attempt in progress.
     */
    void discovered(String address){if(!paired&&!manual&&!connecting&&!editing){this.address=address;invalidate();}}
    void standby(String address,String headline,String detail){resetTransport();subtitles.update(null);hasCaptions=false;paired=true;connecting=false;video=false;this.address=address;this.headline=headline;this.detail=detail;invalidate();}
    /**
     * Text changes only cause a redraw while controls are visible, and time is compared in whole
     * seconds: 12,340 and 12,900 ms both count as 12 s, so no redraw.
     */
    void playing(String title,boolean paused,boolean live,long elapsed,long total){boolean redraw=!video||this.paused!=paused;if(!video&&remote.available)reveal();if(video&&this.paused!=paused&&!remote.available)reveal();boolean controls=paused||infoUntil>SystemClock.elapsedRealtime();redraw|=controls&&(!this.title.equals(title)||this.live!=live||position/1000!=elapsed/1000||duration/1000!=total/1000);video=paired=true;this.title=title;this.paused=paused;this.live=live;position=elapsed;duration=total;if(redraw)invalidate();}
    /**
     * Redraws when the cue changes, or when the captions flag flips while the bar is on screen,
     * since the caption offset depends on the bar.
     */
    void caption(CaptionTrack.Cue cue,boolean hasCaptions){boolean flipped=this.hasCaptions!=hasCaptions&&(paused||infoUntil>SystemClock.elapsedRealtime());this.hasCaptions=hasCaptions;if(subtitles.update(cue)||flipped)invalidate();}
    private void box(Canvas c,float x,float y,float w,float h,float radius,int color,float stroke){ink.setColor(color);ink.setStyle(stroke>0?Paint.Style.STROKE:Paint.Style.FILL);ink.setStrokeWidth(stroke);c.drawRoundRect(x,y,x+w,y+h,radius,radius,ink);}
    /**
     * Every call resets the shared ink paint's style, typeface, size, alignment and colour before
     * drawing, and ellipsizes text to width.
     */
    private void label(Canvas c,String value,float x,float y,float size,int color,boolean bold,boolean center,int width){ink.setStyle(Paint.Style.FILL);ink.setTypeface(bold?Typeface.DEFAULT_BOLD:Typeface.DEFAULT);ink.setTextSize(size);ink.setTextAlign(center?Paint.Align.CENTER:Paint.Align.LEFT);ink.setColor(color);c.drawText(TextUtils.ellipsize(value,ink,width,TextUtils.TruncateAt.END).toString(),x,y,ink);}
    /**
     * Fits 960x540 and centres it. For example, 1920x1200 gives scale min(2, 2.22) = 2 and a 60 px
     * vertical offset. Three standby buttons of width 154 with a 12 gap are centred at 314, 480
     * and 646. The bar is drawn from outgoing once infoUntil is 0, so it fades with frozen
     * content, and captions rise by up to 100 as it appears.
     */
    @Override protected void onDraw(Canvas c){float scale=Math.min(getWidth()/960f,getHeight()/540f);c.translate((getWidth()-960f*scale)/2,(getHeight()-540f*scale)/2);c.scale(scale,scale);long now=SystemClock.elapsedRealtime();if(!video){c.drawColor(0xff0b101c);ink.setStyle(Paint.Style.FILL);ink.setColor(WHITE);ink.setShader(bloom);c.drawRect(0,0,960,540,ink);ink.setShader(nebula);c.drawRect(0,0,960,540,ink);ink.setShader(null);ink.setStyle(Paint.Style.STROKE);ink.setStrokeWidth(1);ink.setColor(0x14ffa48e);for(int radius=306;radius<520;radius+=82)c.drawCircle(846,108,radius,ink);mark.draw(c);label(c,"LannoLor",96,58,22,WHITE,true,false,180);if(paired){label(c,"Mac   "+address,785,56,15,MUTED,false,true,260);box(c,438,155,84,52,6,MUTED,3);box(c,462,215,36,3,1,MUTED,0);for(int x=466;x<=494;x+=14)box(c,x-3,178,6,6,3,CORAL,0);label(c,headline,480,285,37,WHITE,true,true,780);label(c,detail,480,327,17,MUTED,false,true,830);if(canBrowse){String[] buttons=canRetry?ERROR_ACTIONS:canCancel?LOADING_ACTIONS:IDLE_ACTIONS;int gap=12,width=buttons.length==1?220:154;for(int i=0;i<buttons.length;i++){int left=480+(2*i+1-buttons.length)*(width+gap)/2;boolean active=standbyFocus==i;box(c,left-width/2,364,width,48,24,active?WHITE:0x20ffffff,0);label(c,buttons[i],left,395,17,active?0xff111420:WHITE,true,true,width-16);}if(!standbyError.isEmpty())label(c,standbyError,480,452,16,0xffffa089,false,true,700);}label(c,"按返回键可切换 Mac",480,500,14,MUTED,false,true,480);}else drawPair(c);}else{if(bufferAt>0&&now>=bufferAt&&!library.open)drawBuffering(c,now);if(opacity>0&&backUntil<=now){if(opacity<1)c.saveLayerAlpha(0,TransportBar.TOP,960,540,Math.round(opacity*255));bar.draw(c,infoUntil==0?outgoing:remote,title,notice,live,position,duration);if(opacity<1)c.restore();}if(hasCaptions){c.save();c.translate(0,opacity*-TransportBar.CAPTION_LIFT);subtitles.draw(c);c.restore();}}if(library.open)drawLibrary(c);if(backUntil>now){box(c,300,48,360,54,12,0xf51d2535,0);label(c,video?"再次按返回键退出，保留配对":"再次按返回键，断开与 Mac 的连接",480,81,16,WHITE,true,true,344);}}
    void disconnectLibrary(){library.close();canBrowse=canCancel=canRetry=false;standbyError="";tvSession="";standbyFocus=0;}
    /**
     * A snapshot without "tv" shuts browsing off. A new session resets library state. An open,
     * idle library is refetched when the queue version moves and the snapshot carries no "library"
     * payload.
     */
    private void updateLibrary(JSONObject snapshot){JSONObject queue=snapshot.optJSONObject("tv");if(queue==null){disconnectLibrary();return;}String session=queue.optString("session");if(!session.equals(tvSession)){library.close();tvSession=session;standbyError="";standbyFocus=0;}canBrowse=true;int version=queue.optInt("queueVersion");if(library.open&&!library.loading&&!snapshot.has("library")&&queueVersion!=version)openLibrary();queueVersion=version;if(snapshot.has("library")){library.accept(snapshot.optJSONObject("library"));invalidate();}}
    /**
     * Focus returns to the first button whenever the button set changes, so it cannot point past
     * the end of a shorter row.
     */
    void standbyControls(JSONObject snapshot){updateLibrary(snapshot);JSONObject queue=snapshot.optJSONObject("tv");boolean retry=queue!=null&&queue.optBoolean("retry"),cancel=queue!=null&&queue.optBoolean("cancel");if(retry!=canRetry||cancel!=canCancel)standbyFocus=0;canRetry=retry;canCancel=cancel;}
    void capabilities(JSONObject snapshot,List<String> qualities,String quality,StreamQuality picture,String codec){updateLibrary(snapshot);remote.capabilities(canBrowse,qualities,quality,picture,codec);}
    /**
     * During video the error appears as a transport notice, otherwise below the standby buttons.
     */
    void failed(String message){library.close();if(video)notice(message);else{standbyError=message;invalidate();}}
    /**
     * Hides the transport bar and any back hint before asking the Mac for the list.
     */
    private void openLibrary(){backUntil=0;standbyError="";if(video)dismiss();library.request();invalidate();actions.control("library",0);}
    /**
     * The panel shrinks to the row count, clamped to 2..5. With 3 rows, shift is 124, the panel is
     * 328 tall and it moves down 62 to stay centred. Progress divides by at least 1 and is clamped
     * to 0..1.
     */
    private void drawLibrary(Canvas c){c.drawColor(video?0x8905080c:0xee0b101c);int rows=library.count(),height=Math.max(2,Math.min(rows,5)),shift=(5-height)*62;c.save();c.translate(0,shift/2f);box(c,112,44,736,452-shift,20,0xff151923,0);for(int i=0;i<2;i++)label(c,(i==0?"收藏":"播放记录")+(library.loading?"":"   "+library.size(i)),i==0?144:272,93,19,library.tab==i?WHITE:MUTED,true,false,174);for(int i=0;i<2;i++)if(library.tab==i)box(c,i==0?144:272,106,i==0?38:76,3,2,CORAL,0);if(rows==0)label(c,library.loading?"正在读取片单…":library.tab==0?"在 Mac 主界面粘贴链接，选择「稍后播放」":"还没有播放记录",480,278-shift/2f,19,MUTED,false,true,680);int first=library.start(),end=Math.min(rows,first+5);for(int row=first;row<end;row++){JSONObject item=library.item(row);if(item==null)continue;int top=128+(row-first)*62,selected=row==library.index?1:0;if(selected==1)box(c,132,top,696,56,10,WHITE,0);label(c,item.optString("title","视频"),150,top+24,17,selected==1?0xff12151b:WHITE,true,false,650);label(c,library.description(item),150,top+45,14,selected==1?0xff444b59:MUTED,false,false,450);if(item.optDouble("duration",0)>0){float ratio=(float)Math.max(0,Math.min(1,item.optDouble("position",0)/Math.max(1,item.optDouble("duration",1))));box(c,626,top+38,180,3,1.5f,selected==1?0x24060910:0x27ffffff,0);box(c,626,top+38,180*ratio,3,1.5f,CORAL,0);}}label(c,"左右切换    上下选片    确定播放    返回关闭",144,469-shift,15,MUTED,false,false,530);if(rows>0)label(c,(library.index+1)+" / "+rows,758,469-shift,15,MUTED,false,true,130);c.restore();}
    /**
     * Returns false to let onKeyDown keep handling the key. With the library closed, MENU or DVR
     * opens it, and in standby left and right move along the button row, up to its last index.
     * With ERROR_ACTIONS, index 1 falls through to openLibrary.
     */
    private boolean libraryKey(int key,int repeat){boolean select=key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_ENTER||key==KeyEvent.KEYCODE_NUMPAD_ENTER;if(!library.open){if(key==KeyEvent.KEYCODE_MENU||key==KeyEvent.KEYCODE_DVR){if(repeat==0)openLibrary();return true;}if(video)return false;if(key==KeyEvent.KEYCODE_DPAD_LEFT)standbyFocus=Math.max(0,standbyFocus-1);else if(key==KeyEvent.KEYCODE_DPAD_RIGHT)standbyFocus=Math.min(canRetry?2:canCancel?1:0,standbyFocus+1);else if(select){if(repeat>0)return true;if(canRetry&&standbyFocus==0)actions.control("retryTv",0);else if((canRetry||canCancel)&&standbyFocus==(canRetry?2:1))actions.control("cancelTv",0);else openLibrary();}else return false;}else if(key==KeyEvent.KEYCODE_BACK||key==KeyEvent.KEYCODE_MENU){if(repeat==0)library.close();}else{if(key==KeyEvent.KEYCODE_DPAD_LEFT)library.tab(0);else if(key==KeyEvent.KEYCODE_DPAD_RIGHT)library.tab(1);else if(key==KeyEvent.KEYCODE_DPAD_UP)library.move(-1);else if(key==KeyEvent.KEYCODE_DPAD_DOWN)library.move(1);else if(select){if(repeat==0){String action=library.select();if(action!=null)actions.control(action,0);}}else return false;}invalidate();return true;}
    /**
     * Starts from the current opacity, so reversing mid-fade stays continuous: 180 ms to show, 120
     * ms to hide.
     */
    private void animatePanel(boolean shown){float target=shown?1:0;if(animator!=null)animator.cancel();if(opacity==target)return;animator=ValueAnimator.ofFloat(opacity,target);animator.setDuration(shown?180:120);animator.addUpdateListener(value->{opacity=(float)value.getAnimatedValue();invalidate();});animator.start();}
    void resetTransport(){bufferAt=0;removeCallbacks(commit);removeCallbacks(hide);if(animator!=null)animator.cancel();opacity=0;remote.reset();notice="";infoUntil=0;if(video)backUntil=0;}
    /**
     * The change test runs before update, because it compares the old remote fields with the new
     * arguments.
     */
    void transport(String item,int revision,boolean available,boolean playing,boolean seekable,boolean captions,boolean waiting,boolean retry,String mode,long elapsed,long total){boolean changed=waiting!=remote.waiting||playing!=remote.playing||!remote.mode.equals(mode)||remote.seekable!=seekable||remote.captions!=captions||remote.retry!=retry;remote.update(item,revision,available,playing,seekable,captions,waiting,retry,mode,elapsed,total);if(remote.preview<0)removeCallbacks(commit);if(changed&&video)reveal();else if(infoUntil>SystemClock.elapsedRealtime())invalidate();}
    /**
     * While buffering nothing happens. When paused, or waiting on quality, the bar stays up on the
     * main panel and no new timer is set; otherwise it fades out.
     */
    private void autoHide(){if(bufferAt!=0)return;boolean stable=remote.waiting||(remote.available?!remote.playing:paused);if(!stable)dismiss();else{if(remote.panel!=1)remote.menu();notice="";invalidate();}}
    /**
     * Copies remote into outgoing before closing the panel, so the fade-out still shows what was
     * on screen.
     */
    private void dismiss(){removeCallbacks(commit);removeCallbacks(hide);outgoing.update("",0,remote.available,remote.playing,remote.seekable,remote.captions,remote.waiting,remote.retry,remote.mode,remote.position,remote.duration);outgoing.capabilities(remote.library,remote.qualityOptions,remote.quality,remote.stream,remote.codec);outgoing.panel=remote.panel;outgoing.focus=remote.focus;outgoing.preview=remote.preview;remote.closePanel();infoUntil=0;notice="";animatePanel(false);invalidate();}
    /**
     * Panels 2, 3 and 5 stay up for 10 s and the rest for 4.5 s. Each call pushes the hide
     * deadline forward.
     */
    private void reveal(){if(remote.panel==0)remote.menu();if(infoUntil==0)animatePanel(true);backUntil=0;long duration=remote.panel==2||remote.panel==5||remote.panel==3?10000:4500;infoUntil=SystemClock.elapsedRealtime()+duration;removeCallbacks(hide);postDelayed(hide,duration);invalidate();}
    void notice(String text){removeCallbacks(commit);remote.menu();notice=text;reveal();}
    /**
     * A preview of -1 means no pending seek. The position is set at once so the bar shows the
     * target before the Mac reports it.
     */
    private void commitSeek(){if(remote.preview<0)return;long target=remote.preview;remote.position=target;removeCallbacks(commit);remote.preview=-1;reveal();actions.control("seek",target);}
    /**
     * Releasing a direction key mid-scrub commits 260 ms later instead of waiting out the 850 ms
     * from playbackKey. A cancelled key event dismisses the panel instead.
     */
    @Override public boolean onKeyUp(int key,KeyEvent event){if(video&&direction(key)!=0&&remote.preview>=0){removeCallbacks(commit);if(event.isCanceled())dismiss();else postDelayed(commit,260);return true;}return super.onKeyUp(key,event);}
    /**
     * home means the main menu panel 1, and away means the bar is hidden, panel 0.
     */
    boolean playbackKey(int key,int repeat){if(!video)return false;int direction=direction(key);boolean click=key==KeyEvent.KEYCODE_ENTER||key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_NUMPAD_ENTER,down=key==KeyEvent.KEYCODE_DPAD_DOWN||key==KeyEvent.KEYCODE_MENU,up=key==KeyEvent.KEYCODE_DPAD_UP,info=key==KeyEvent.KEYCODE_INFO,home=remote.panel==1,away=remote.panel==0;
        if(!remote.available){if(down||click||up||info){reveal();return true;}return false;}
        // Media seek keys, a hidden bar or the timeline panel scrub the preview. Otherwise the
        // menu focus moves, but held keys only move it on every fourth repeat.
        if(direction!=0){if(key==KeyEvent.KEYCODE_MEDIA_FAST_FORWARD||key==KeyEvent.KEYCODE_MEDIA_REWIND||away||remote.panel==4){if(!remote.seekable){notice("当前视频不支持跳转");return true;}if(remote.panel!=4)remote.timeline();remote.step(direction,repeat,SystemClock.elapsedRealtime());removeCallbacks(commit);postDelayed(commit,850);}else if(repeat==0||repeat%4==0)remote.move(direction);notice="";reveal();return true;}
        // Held keys this method handles are consumed without acting again, while any other key
        // returns false.
        if(repeat>0)return click||up||down||info||key==KeyEvent.KEYCODE_CAPTIONS||key==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE||key==KeyEvent.KEYCODE_MEDIA_PLAY||key==KeyEvent.KEYCODE_MEDIA_PAUSE||key==KeyEvent.KEYCODE_MEDIA_STOP||key==KeyEvent.KEYCODE_SPACE;
        // The focus is saved before select, so forward and rewind can restore it after menu() and
        // apply one immediate step instead of a preview.
        int target=remote.focus;String action=null;if(click){if(remote.preview>=0){commitSeek();return true;}if(away)action=remote.toggle();else if(remote.panel==4)remote.menu();else{action=remote.select();if("library".equals(action)){openLibrary();return true;}if("forward".equals(action)||"rewind".equals(action)){remote.menu();remote.focus=target;remote.step("forward".equals(action)?1:-1,0,SystemClock.elapsedRealtime());commitSeek();return true;}}}else if(down||up||info||key==KeyEvent.KEYCODE_CAPTIONS||key==KeyEvent.KEYCODE_MEDIA_STOP){removeCallbacks(commit);if(key==KeyEvent.KEYCODE_CAPTIONS){if(!remote.captions){notice("当前视频没有可切换的字幕");return true;}remote.subtitles();}else if(key==KeyEvent.KEYCODE_MEDIA_STOP)remote.confirmStop();else if(up&&(home||away))remote.timeline();else if(remote.panel==2||remote.panel==5||remote.panel==3)remote.parent();else remote.menu();}else if(key==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE||key==KeyEvent.KEYCODE_SPACE)action=remote.toggle();else if(key==KeyEvent.KEYCODE_MEDIA_PLAY)action="play";else if(key==KeyEvent.KEYCODE_MEDIA_PAUSE)action="pause";else return false;
        // Any action returns the bar to the main menu before it is sent.
        notice="";if(action!=null){removeCallbacks(commit);remote.menu();actions.control(action,0);}reveal();return true;}
    /**
     * The six boxes leave a 14-unit gap after the third, so box 3 starts at 3*64+105+14 = 311. The
     * highlighted box is the next one to fill.
     */
    private void drawPair(Canvas c){label(c,editing?"输入 Mac 地址":"连接到 Mac",103,182,42,WHITE,true,false,450);label(c,editing?"输入 Mac 上显示的 IP 地址，默认端口为 8765":"请输入 Mac 上 LannoLor 显示的 6 位配对码",105,223,17,MUTED,false,false,440);if(editing){box(c,105,255,389,70,11,0xff111724,0);box(c,105,255,389,70,11,CORAL,2);label(c,draft.isEmpty()?"192.168.1.10:8765":draft,120,300,30,draft.isEmpty()?0xff647089:WHITE,false,false,365);}else for(int i=0;i<6;i++){int left=i*64+105+(i>=3?14:0);boolean current=code.length()==i;box(c,left,255,54,70,10,current?0x14ff6849:0x33000000,0);box(c,left,255,54,70,10,current?CORAL:0xff414a5d,1.5f);if(current)box(c,left+17,304,20,3,1,CORAL,0);if(i<code.length())label(c,code.substring(i,i+1),left+27,303,36,WHITE,true,true,48);}label(c,editing?"按返回键取消":address.isEmpty()?"正在查找 Mac，也可以手动输入地址":"Mac    "+address,105,365,16,MUTED,false,false,430);label(c,connecting?"正在连接…":feedback,105,398,16,0xffff967f,false,false,430);String[] keys=editing?IP_KEYS:CODE_KEYS;for(int i=0;i<keys.length;i++){int left=578+i%3*96,top=100+i/3*71,width=!editing&&i==12?277:85;boolean active=focus==i;if(active)box(c,left-4,top-4,width+8,67,14,WHITE,1.6f);box(c,left,top,width,59,11,active?CORAL:0x12ffffff,0);if(!active)box(c,left,top,width,59,11,0x21ffffff,1);boolean single=keys[i].length()==1;label(c,keys[i],left+width/2f,top+(single?39:36),single?26:16,active?0xff191015:WHITE,active,true,width-8);}label(c,"方向键移动         确认键选择         数字键直接输入",480,502,14,MUTED,false,true,750);}
    /**
     * Ignored while connecting. The draft holds up to 21 characters and the code up to 6 digits.
     * At six digits with no known address it switches to address entry. Confirming an address when
     * six digits are already entered starts pairing at once.
     */
    private void input(String key){if(connecting)return;feedback="";if(key.equals("手动输入 Mac 地址")){editing=true;draft="";focus=4;}else if(key.equals("确认")){String normalized=MacClient.normalizedAddress(draft);if(normalized==null)feedback="请核对 IP 地址和端口";else{address=normalized;manual=true;editing=false;focus=4;}}else{String value=editing?draft:code;if(key.equals("清空"))value="";else if(key.equals("删除"))value=value.substring(0,Math.max(0,value.length()-1));else if(value.length()<(editing?21:6)&&(editing||Character.isDigit(key.charAt(0))))value=value+key;if(editing)draft=value;else code=value;}if(!editing&&code.length()==6){if(address.isEmpty()){editing=true;draft="";feedback="未发现 Mac，请输入上方配对码对应的地址";}else{connecting=true;actions.pair(address,code);}}invalidate();}
    /**
     * Back while paired first leaves a sub-panel, then hides the bar, then arms a 2800 ms window
     * in which a second press leaves or disconnects. On code entry, back deletes a digit, or
     * returns false to the system when there is none. Moving down clamps to the last key.
     */
    @Override public boolean onKeyDown(int key,KeyEvent event){if(paired&&canBrowse&&libraryKey(key,event.getRepeatCount()))return true;if(key==KeyEvent.KEYCODE_BACK){if(event.getRepeatCount()>0)return true;if(paired){long now=SystemClock.elapsedRealtime();if(video&&(remote.panel==2||remote.panel==5||remote.panel==3)){remote.parent();reveal();}else if(video&&remote.panel!=0)dismiss();else if(backUntil>now){if(video)actions.leave();else actions.disconnect();}else{backUntil=now+2800;invalidate();postInvalidateDelayed(2850);}}else if(editing){editing=false;focus=12;code="";feedback="";invalidate();}else{if(code.isEmpty()||connecting)return false;input("删除");}return true;}if(paired)return playbackKey(key,event.getRepeatCount());if(key>=KeyEvent.KEYCODE_0&&key<=KeyEvent.KEYCODE_9){if(event.getRepeatCount()==0)input(String.valueOf(key-KeyEvent.KEYCODE_0));return true;}if(key>=KeyEvent.KEYCODE_NUMPAD_0&&key<=KeyEvent.KEYCODE_NUMPAD_9){if(event.getRepeatCount()==0)input(String.valueOf(key-KeyEvent.KEYCODE_NUMPAD_0));return true;}switch(key){case KeyEvent.KEYCODE_DPAD_LEFT:if(focus%3>0)--focus;break;case KeyEvent.KEYCODE_DPAD_RIGHT:if(focus%3<2&&(focus<12||editing))++focus;break;case KeyEvent.KEYCODE_DPAD_UP:if(focus>=3)focus-=3;break;case KeyEvent.KEYCODE_DPAD_DOWN:if(focus<12)focus=Math.min(editing?14:12,focus+3);break;case KeyEvent.KEYCODE_DPAD_CENTER:case KeyEvent.KEYCODE_ENTER:case KeyEvent.KEYCODE_NUMPAD_ENTER:if(event.getRepeatCount()==0)performClick();break;case KeyEvent.KEYCODE_DEL:input("删除");break;case KeyEvent.KEYCODE_PERIOD:if(editing)input(".");break;default:return false;}if(!paired)setContentDescription((editing?IP_KEYS:CODE_KEYS)[focus]);invalidate();return true;}
    /**
     * Returns false once paired, so a click does nothing outside the keypad screen.
     */
    @Override public boolean performClick(){super.performClick();if(paired)return false;input((editing?IP_KEYS:CODE_KEYS)[focus]);return true;}
    /**
     * Only ACTION_UP selects, but other actions are consumed so the gesture keeps arriving.
     * Coordinates are made relative to the keypad origin 578,100: x=200, y=220 gives column 2, row
     * 3, which is key 11.
     */
    @Override public boolean onTouchEvent(MotionEvent event){if(paired)return false;if(event.getActionMasked()!=MotionEvent.ACTION_UP)return true;float scale=Math.min(getWidth()/960f,getHeight()/540f),x=(event.getX()-getWidth()/2f)/scale+480-578,y=(event.getY()-getHeight()/2f)/scale+270-100;if(x>=0&&x<277&&y>=0&&y<343){focus=Math.min(editing?14:12,(int)(x/96)+(int)(y/71)*3);performClick();}return true;}
    /**
     * Left and rewind give -1, right and fast forward give 1, and any other key gives 0.
     */
    private static int direction(int key){if(key==KeyEvent.KEYCODE_DPAD_LEFT||key==KeyEvent.KEYCODE_MEDIA_REWIND)return -1;if(key==KeyEvent.KEYCODE_DPAD_RIGHT||key==KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)return 1;return 0;}
}
