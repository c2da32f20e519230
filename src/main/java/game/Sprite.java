/*
 * Animates and draws a sprite described by three packed tables read from a stream. Each animation
 * step names a frame and how many ticks it lasts. Each frame lists parts that point at a fragment
 * and carry a signed offset. Each fragment is a rectangle cut from one image. begin calls next
 * once per tick to advance the current step. Drawing walks step, frame and parts, and blits each
 * fragment through a clip. Copies share the tables and, unless given their own, the image array,
 * whose entries are filled from GMIDlet's image slots when first needed.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import c.GMIDlet;

public class Sprite{
	public int x;
	public int y;
	
	public int anime;
	public int frame;
	
	/**
	 * Ticks spent on the current step; the step advances once this reaches the step's duration.
	 */
	public int stepFrame=0;
	
	public int nextAnime=0;
	
	private boolean stop	=true;
	private boolean loop	=false;
	private boolean nextLoop	=false;
	private boolean next	=false;
	
	// packs four bytes into one int, a being the highest
	private int valueOfInt(int a, int b, int c, int d){
		// Example: 1, 2, 3, 4 gives 0x01020304; masking each byte also keeps a negative byte from
		// setting the bytes above it.
		return (a<<24)&0xff000000 | (b<<16)&0x00ff0000 | (c<<8)&0x0000ff00 | (d&0x000000ff);
	}
	private byte valueOfByte(int a, int b){
		// Returns byte b as a signed value, so 0xFD gives -3; valueOf returns the same byte as 0
		// to 255.
		return (byte)((a>>(8*b))&0x000000ff);
	}
	private int valueOf(int a, int b){
		return ((a>>(8*b))&0x000000ff);
	}
	
	
	/**
	 * The caller's clip, saved while one fragment is drawn; setClip intersects the fragment's
	 * rectangle with it.
	 */
	private int clipX;
	private int clipY;
	private int clipW;
	private int clipH;
	private int[][] animations;
	private int[][] frames;
	private int[][] fragments;
	private Image[] images;
	
	/** the sprites read from /a/spr; the game's sprites are copies of them */
	public static Sprite[] templates;
	public int id;
	/** 1 makes load() give the sprite an image table of its own */
	public int mode;
	public boolean fixed;
	public boolean visible	=true;
	/** true while the sprite rests after an animation, so a scene may start the next one */
	public boolean resting;
	// image slot of each fragment table
	private int[] slots;
	private int top;
	private int width;
	private int height;
	
	public Sprite(){
	}
	
	public Sprite( Sprite template){
		this( template.animations, template.frames, template.fragments, template.images);
		this.slots	=template.slots;
		this.id	=template.id;
	}
	
	public static void allocateTemplates( int count){
		templates	=new Sprite[count];
	}
	
	public Sprite( DataInputStream in){
		read( in);
	}
	
	/**
	 * Reads the animations, frames and fragments, then one image slot byte per fragment table.
	 */
	public void read( DataInputStream in){
		try {
			// アニメーション読込
			animations=new int[in.readShort()][];
			for (int i=0; i<animations.length; i++) {
				animations[i]=new int[in.read()];
				for (int j=0; j<this.animations[i].length; j++) {
					int a = 0;
					int b = in.read();
					int c = in.read();
					int d = in.read();
					// Each step packs its duration in byte 2 and a 16-bit frame index in bytes 1
					// and 0.
					this.animations[i][j] = valueOfInt(a, b, c, d);
				}
			}
			// フレーム読込
			this.frames=new int[in.readShort()][];
			for (int i=0; i<this.frames.length; i++) {
				this.frames[i]=new int[in.read()];
				for (int j=0; j<this.frames[i].length; j++) {
					int a = in.read();
					int b = in.read();
					int c = in.readByte();
					int d = in.readByte();
					// Each part packs a 4-bit fragment table number and a 12-bit fragment number
					// in the top two bytes, then signed x and y offsets in bytes 1 and 0.
					this.frames[i][j] = valueOfInt(a, b, c, d);
				}
			}
			// フラグメント読込
			this.fragments=new int[in.readShort()][];
			for (int i=0; i<this.fragments.length; i++) {
				this.fragments[i]=new int[in.readShort()];

				for (int j=0; j<this.fragments[i].length; j++) {
					int a = in.readByte();
					int b = in.readByte();
					int c = in.read();
					int d = in.read();
					// Each fragment packs its source x and y in the image, then its width and
					// height, one unsigned byte each.
					this.fragments[i][j] = valueOfInt(a, b, c, d);
				}
			}
			this.slots=new int[this.fragments.length];
			for (int i=0; i<this.slots.length; i++) {
				this.slots[i]=in.read();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the sprite's own images, one image record per fragment table.
	 */
	public void readBody( DataInputStream in) throws IOException{
		this.images=new Image[this.fragments.length];
		for (int i=0; i<this.images.length; i++) {
			GMIDlet.readFrames( in, this.images, new byte[this.images.length], i, 0);
		}
	}
	
	/**
	 * Takes the sprite's images from GMIDlet's image slots. A slot not loaded yet is taken when
	 * the sprite is drawn.
	 */
	public void load(){
		if( this.mode==1||this.images==null)
			this.images=new Image[this.slots.length];
		// Only empty entries are filled, and in place, so when the array is shared every sprite
		// holding it sees the new images.
		for (int i=0; i<this.images.length; i++) {
			if( this.images[i]==null)
				this.images[i]=GMIDlet.images[this.slots[i]];
		}
	}
	
	public void prepare(){
		this.visible	=true;
		measure();
	}
	
	public void reset(){
		this.anime	=0;
		stopStart();
		this.resting	=false;
	}
	
	public void clear(){
		this.images	=null;
		this.visible	=false;
	}
	
	public void play( int anime, boolean loop){
		start( anime, loop);
		this.resting	=false;
	}
	
	public void setFrame( int anime, int index){
		this.anime	=anime;
		this.stop	=true;
		setFrame( index);
	}
	
	/**
	 * Advances the animation one tick before the sprite is drawn.
	 */
	public void begin(){
		boolean stopped	=this.stop;
		next();
		// resting is set only on the tick where a running animation stops; if next starts a queued
		// animation, stop is false again and resting stays unset.
		if( !stopped&&this.stop)
			this.resting	=true;
	}
	
	public void draw( int x, int y){
		draw( GMIDlet.graphics, this.x+x, this.y+y);
	}
	
	/**
	 * Takes the bounds of the current frame, relative to the sprite's position.
	 */
	public void measure(){
		// Example: parts at (-4,-10) of size 8x10 and at (-2,0) of size 4x4 give x1 -4, y1 -10, x2
		// 4, y2 4, so top -10, width 8 and height 14. A frame without parts gives all zeros.
		int f	=getAnimeFrame( this.anime, this.frame)%frames.length;
		int x1=0, y1=0, x2=0, y2=0;
		for(int i=0;i<frames[f].length;i++){
			int fileID	=getFileID( f, i)%fragments.length;
			int fragment	=fragments[fileID][getFrameID( f, i)%fragments[fileID].length];
			int fx	=valueOfByte( frames[f][i], 1 );
			int fy	=valueOfByte( frames[f][i], 0 );
			if( i==0||fx<x1) x1=fx;
			if( i==0||fy<y1) y1=fy;
			if( i==0||fx+valueOf( fragment, 1 )>x2) x2=fx+valueOf( fragment, 1 );
			if( i==0||fy+valueOf( fragment, 0 )>y2) y2=fy+valueOf( fragment, 0 );
		}
		this.top	=y1;
		this.width	=x2-x1;
		this.height	=y2-y1;
	}
	
	public int getWidth(){
		return this.width;
	}
	public int getHeight(){
		return this.height;
	}
	/** the top of the frame, relative to the sprite's y */
	public int getBaseline(){
		return this.top;
	}
	/** the number of steps of the current animation */
	public int getLength(){
		return getFrameSize( this.anime);
	}
	
	public void setImages(Image[] images){
	
		this.images=images;
	}
	public void setImage( int n, Image image) {
		images[ n] = null;
		images[ n] = image;
	}
	public Sprite( int[][] animations, int[][] frames, int[][] fragments, Image[] images){
		this.animations=animations;
		this.frames=frames;
		this.fragments=fragments;
		this.images=images;
	}
	
	public Sprite copy(){
		// Shares the same four arrays; unlike the template constructor, it sets neither slots nor
		// id.
		return new Sprite( animations, frames, fragments, images);
	}
	
	public void setPosition( int x, int y){
		this.x=x;
		this.y=y;
	}
	
	
	public int getX(){
		return x;
	}
	public int getY(){
		return y;
	}
	
	public void draw( Graphics g){
		draw( g, x, y);
		
	}
	public void draw( Graphics g, int x, int y){
		drawAnime( g, this.anime, this.frame, x, y);
	
	}
	public void draw( Graphics g, int anime, int x, int y){
		// Draws the current step number of the given animation, wrapped to its length, then makes
		// that animation current and looping; frame is not reset, and each call sets the tick
		// count back to 0.
		drawAnime( g, anime, this.frame%getFrameSize(anime), x, y);
	
		this.anime	=anime;
		this.stop	=false;
		this.loop	=true;
		this.stepFrame=0;
		this.next	=false;
	
	}
	
	public int getAnimeSize(){
		return animations.length;
	}
	public int getFrameSize( int anime){
		anime	%=animations.length;
		return	animations[anime].length;
	}
	
	public int getFragmentSize(){
		return fragments.length;
	}
	
	public int getAnimeFrame( int anime, int frame){
		anime	%=animations.length;
		frame	%=animations[anime].length;
		// Bytes 1 and 0 of the step form the frame index, 0 to 65535; anime and frame wrap by
		// modulo first.
		return ((valueOf( animations[anime][frame], 1 )<<8)&0x0000ff00 | valueOf( animations[anime][frame], 0 )&0x000000ff);
	}
	public int getAnimeDuration( int anime, int frame){
		anime	%=animations.length;
		frame	%=animations[anime].length;
		return	valueOf( animations[anime][frame], 2 );
	}
	
	public void drawAnime( Graphics g, int anime, int frame, int x, int y){
		drawFrame( g, getAnimeFrame( (anime%getAnimeSize()), (frame%getFrameSize(anime))), x, y);
	}
	
	// get frame idx
	public int getConvertFrameID(int anime, int frame) {
		// Maps a tick count to a step index. Example: durations 2, 3 and 1 sum to 6, so frame 8
		// leaves 2, which outlasts step 0 and falls in step 1. Durations that sum to zero make the
		// modulo throw ArithmeticException.
		int f = 0;
		int s = getFrameSize(anime);
		int d = 0;
		for (int i=0; i<s; i++) {
			d += getAnimeDuration(anime, i);
		}
		int r = frame % d;
				
		for (int i=0; i<s; i++) {
			r -= getAnimeDuration(anime, i);
			if (r < 0) {
				f = i;
				break;
			}
		}
		return f;
	}
	
	private int getFileID( int frame, int id){
		frame	%=frames.length;
		id	%=frames[frame].length;
		int result = valueOf( frames[frame][id], 3 );
		// The high nibble of byte 3, so at most 16 fragment tables can be addressed.
		return 	(result>>4)&0x0000000f;
	}
	
	private int getFrameID( int frame, int id){
		frame	%=frames.length;
		id	%=frames[frame].length;
		// The low nibble of byte 3 and all of byte 2 together, giving 0 to 4095.
		int result = ((valueOf( frames[frame][id], 3 )<<8)&0x00000f00 | valueOf( frames[frame][id], 2 )&0x000000ff);
		return 	result&0x00000fff;
	}
	
	public void drawFrame( Graphics g, int frame, int x, int y){
		frame	%=frames.length;
		int size = frames[frame].length;
		
		for(int i=0;i<size;i++){
			int	file_id	=getFileID( frame, i);
			int	id	=getFrameID( frame, i);
			int	sprx	=x+valueOfByte( frames[frame][i], 1 );
			int	spry	=y+valueOfByte( frames[frame][i], 0 );
			drawFragment( g, file_id, id, sprx, spry);
		}
	}
	
	public void start( int anime, boolean loop){
		this.frame	=0;
		this.anime	=anime;
		this.stop	=false;
		this.loop	=loop;
		this.stepFrame	=0;
		this.next	=false;
	}
	public void stop(){
		this.stop	=true;
	}
	public void stopStart(){
		this.stop	=true;
		this.frame	=0;
	}
	public void stopEnd(){
		this.stop	=true;
		// The current step is the animation's last one.
		this.frame	=getFrameSize( this.anime)-1;
	}
	public boolean isStop(){
		return	this.stop;
	}
	
	public void setNextAnime( int anime, boolean loop){
		this.nextAnime	=anime;
		this.nextLoop	=loop;
		this.stepFrame	=0;
		this.next	=true;
	}
	
	public void next(){
		if(this.stop)
			return;
	
		this.stepFrame++;
		// Example: with duration 3, the first two calls only count and the third moves on; a
		// duration of 0 or 1 moves on at every call.
		if(this.stepFrame<getAnimeDuration( this.anime, this.frame))
			return;
	
		this.stepFrame	=0;
		// A non-looping animation holds its last step when it ends; a looping one wraps to step 0
		// through setFrame's modulo.
		if(!this.loop&&getFrameSize(this.anime)<=this.frame+1){
	
			this.stop=true;
	
			if( this.next)
				start( this.nextAnime, this.nextLoop);
		}
		else{
			setFrame( this.frame + 1);
		}
		
	}
	
	public void setFrame( int index){
		this.frame	=index%getFrameSize( this.anime);
	}
	
	// 描画処理
	
	private void saveClip( Graphics g){
		clipX	=g.getClipX();
		clipY	=g.getClipY();
		clipW	=g.getClipWidth();
		clipH	=g.getClipHeight();
	}
	private void restoreClip( Graphics g){
		g.setClip( clipX, clipY, clipW, clipH);
	}
	
	private boolean setClip( Graphics g, int x, int y, int width, int height){
	
		int x1	=Math.max(x, clipX);		// l
		int y1	=Math.max(y, clipY);		// t
		int x2	=Math.min(x+width, clipX+clipW);	// r
		int y2	=Math.min(y+height, clipY+clipH);	// b
	
		// An empty intersection returns false and nothing is drawn; a zero width or height still
		// passes and sets an empty clip.
		int w	=x2-x1;
		int h	=y2-y1;
		if(w<0||h<0)
			return false;
	
		g.setClip( x1, y1, w, h);
		
		return true;
	}
	
	private void drawImage( Graphics g, Image img, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight){
	
		// Here clipX and clipY are the fragment's source position, and they hide the saved-clip
		// fields that setClip reads.
		saveClip(g);
		if(setClip( g, x, y, clipWidth, clipHeight))
			g.drawImage( img, x-clipX, y-clipY, g.LEFT|g.TOP);
		// Restoring the caller's clip keeps one fragment's clip from cutting off later drawing.
		restoreClip(g);
	}
	
	private void drawFragment( Graphics g, int fileID, int fragmentID, int x, int y){
		fileID		%=fragments.length;
		fragmentID	%=fragments[fileID].length;
		if( images[fileID]==null)
			load();

		drawImage( g, images[fileID], x, y, valueOf( fragments[fileID][fragmentID], 3), valueOf( fragments[fileID][fragmentID], 2), valueOf( fragments[fileID][fragmentID], 1 ), valueOf( fragments[fileID][fragmentID], 0 ));
	}
}
