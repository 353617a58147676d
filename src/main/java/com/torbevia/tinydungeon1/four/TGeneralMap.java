/*
 * Runs a screen of up to 21 selectable picture items over a loaded background and turns touch
 * input into a chosen slot index. Scripts fill slots with setItem, setBG and setWindow, then call
 * start, which fades the background in and shows the items. Each frame, tick passes the key state
 * to keyAction, which moves focus and returns a slot once a press is released while an item is
 * focused. tick then clears the items, fades to black and enters the end phase, after which end
 * stores the slot in local flag 0.
 */
package com.torbevia.tinydungeon1.four;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

public class TGeneralMap {
	/**
	 * Slot count; every id given to setItem, setDisabled or setEnabled must be 0 to 20, or the
	 * array access throws.
	 */
	private static final int ItemCount=21;
	private Context context;
	/**
	 * items, disabled and message are parallel arrays indexed by slot id; a null item marks an
	 * empty slot and is skipped everywhere.
	 */
	private Item items[];
	private boolean disabled[];
	private String message[];
	private String bgname;
	private int windowX;
	private int windowY;
	private int windowColor;
	private boolean visible;
	/**
	 * Last value tick got from keyAction, -1 while nothing is chosen; end writes it to local flag
	 * 0.
	 */
	private int result;

	
	public TGeneralMap(Context c){
		context=c;
		items=new Item[ItemCount];
		disabled=new boolean[ItemCount];
		message=new String[ItemCount];
		
		visible=false;
	}
	
	/**
	 * Disabled and empty slots are ignored for every status; only the release branch can return
	 * something other than -1.
	 */
	private int keyAction(TKey key){
		TPoint down;
		TPoint cur;
		
		int i;
		
		int result=-1;
		
		// 入力を受け取る
		int status=key.getStatus();
		switch (status){
		case 1: // キーが押された
			down=key.getDownPoint();
			
			// A press focuses each enabled item under the touch point; nothing is unfocused here.
			for (i=0;i<items.length;i++){
				if (disabled[i]==false){
					if (down!=null && items[i]!=null && items[i].checkPos(down.x,down.y)){
						items[i].setFocused(true);
					}
				}			
			}
			
			return -1;
			
		case 4:
		case 5:
		case 6: // キーが上がった			
			// The highest-numbered focused slot wins because later matches overwrite result: with
			// slots 2 and 5 focused, 5 is returned.
			for (i=0;i<items.length;i++){
				if (disabled[i]==false){
					if (items[i]!=null){
						if (items[i].getFocused()){
							result=i;
						}
						else{
							items[i].setFocused(false);
						}
					}
				}
			}

			// The key is cleared whether or not a slot was chosen, so one release is handled once.
			key.clear();
			key.clearKeyCode(); // keyCodeを消す
			
			return result;
			
		case 8: // ドラッグ
		case 9: // 長押し
			down=key.getDownPoint();
			cur=key.getCurrentPoint();
			// Focus is set only while both the press point and the current point lie inside the
			// item, and moving off does not clear it; a null point stops the loop at the first
			// enabled slot.
			for (i=0;i<items.length;i++){
				if (disabled[i]==false){
					if (down!=null && cur!=null){
						if (items[i]!=null){
							if (items[i].checkPos(down.x,down.y) && items[i].checkPos(cur.x,cur.y)){
								items[i].setFocused(true);
							}					
						}
					}
					else{
						break;
					}
				}
			}
			break;
		
		case 7:
			down=key.getDownPoint();
			
			// Status 7 unfocuses each enabled item and consumes the key when the press began
			// inside one of them.
			for (i=0;i<items.length;i++){
				if (disabled[i]==false){
					if (items[i]!=null){
						//項目選択				
						if (down!=null && items[i].checkPos(down.x,down.y)){

							key.clear();
							key.clearKeyCode(); // keyCodeを消す
						}
						items[i].setFocused(false);
					}
				}
			}			
			break;	
		}

		return -1;
	}

	/**
	 * The message of each focused item goes to the same window position, so several focused items
	 * would draw over one another.
	 */
	public void render(Canvas canvas){
		int i;
		
		if (visible){
			for (i=0;i<items.length;i++){
				if (items[i]!=null){
					items[i].render(canvas);
					if (items[i].getFocused()){
						if (message[i]!=null){
							((Avg)context).tMessage.meswin.drawChars(canvas,message[i],windowX,windowY,windowColor);
						}					
					}
				}
			}
		}		
	}	
	
	public void end(){
		((Avg)context).localdata.flags.setLocalFlag(0,result);
		
		((Avg)context).setInitScriptTick();
	}
	
	/**
	 * Clearing every slot, flag and message here means items must be set again before the next
	 * start; the background name and window settings stay.
	 */
	public void hide(){
		visible=false;
		
		initialize();
	}
	
	public void initialize(){
		int i;
		
		for (i=0;i<ItemCount;i++){
			items[i]=null;
			disabled[i]=false;
			message[i]=null;
		}		
	}
	
	public void setBG(String name){
		bgname=name;
	}
	
	public void setDisabled(int id){
		disabled[id]=true;
	}
	
	public void setEnabled(int id){
		disabled[id]=false;
	}
	
	/**
	 * A message may be null, in which case nothing is drawn while the item is focused.
	 */
	public void setItem(int id,String name,int x,int y,String mes){
		if (items[id]!=null){
			items[id]=null;
		}
		
		items[id]=new Item(((Avg)context).tstorage.loadImage(name),x,y);
		message[id]=mes;
	}
	
	public void setWindow(int x,int y,int color){
		windowX=x;
		windowY=y;
		windowColor=color;
	}
	
	public void show(){
		visible=true;
	}	
	
	/**
	 * Turns skip and auto mode off, loads the background named by setBG and starts wipe type 2
	 * before the items become visible.
	 */
	public void start(){
		((Avg)context).setPhase(Avg.PhaseGeneralMap);
		
		((Avg)context).setSkipFlag(false);
		((Avg)context).setAutoFlag(false);
		
		// 背景を読み込む
		((Avg)context).tcanvas.loadBGImage(bgname);	

		// クロスフェードを開始させる
		((Avg)context).tcanvas.setWipe(2,null,0);

		show();
	}
	
	/**
	 * A result of 0 or more ends the map; -1 leaves it running.
	 */
	public void tick(TKey key){		
		result=keyAction(key);
		if (result>=0){
			hide();
			
			// 背景を消す
			((Avg)context).tcanvas.loadBGColor(Color.BLACK);

			// クロスフェードを開始させる
			((Avg)context).tcanvas.setWipe(2,null,0);			

			// 選択肢実行フェーズへ移行する
			((Avg)context).setPhase(Avg.PhaseGeneralMapEnd);
		}
	}	

	/**
	 * Each bitmap holds two equal frames side by side: the left half is drawn normally, the right
	 * half while focused.
	 */
	public class Item {
	    private Bitmap image;
	    private int x;
	    private int y;
	    private boolean visible;
	    
	    private boolean focus;
	    
	    public Item(Bitmap bitmap,int x,int y){
	        this.image=bitmap;
	        this.x=x;
	        this.y=y;
	        visible=true;
	        focus=false;
	    }
	    
	    /**
	     * Only one frame's width counts: a 200x50 image at (10,20) accepts x 10 to 109 and y 20 to
	     * 69. getVisible runs first, so a null image is never measured.
	     */
	    private boolean checkPos(int checkx,int checky){
	        boolean result;
	        
	        if (getVisible()==true &&
			x<=checkx && checkx<x+image.getWidth()/2 &&
			y<=checky && checky<y+image.getHeight()){
	            result=true;
	        }
	        else{
	            result=false;
	        }
	        return result;
	    }	 
	    
	    private boolean getFocused(){
	        boolean result;
	        
	        if (focus==true && image!=null){
	            result=true;
	        }
	        else{
	            result=false;
	        }
	        
	        return result;
	    }	
	    
	    private boolean getVisible(){
	        boolean result;
	        
	        if (visible==true && image!=null){
	            result=true;
	        }
	        else{
	            result=false;
	        }
	        
	        return result;
	    }
	    
	    private int getX(){
	        return x;
	    }
	    
	    private int getY(){
	        return y;
	    }	
	    
		private void render(Canvas canvas){
			int dw;
			int dh;
			int sx1,sy1,sx2,sy2;
			
			if (image!=null && visible==true){	
				// For a 200-pixel-wide bitmap dw is 100, so the source is x 0 to 100 normally and
				// 100 to 200 when focused, drawn unscaled at (x,y).
				dw=image.getWidth()/2;
				dh=image.getHeight();
				
				sx1=0;
				sy1=0;
				sx2=dw;
				sy2=dh;				
				
				// フォーカス時は画像の右半分を使う
				if (focus){
					sx1+=dw;
					sx2+=dw;
				}
				
				// 描画する
				canvas.drawBitmap(image,new Rect(sx1,sy1,sx2,sy2),new Rect(x,y,x+dw,y+dh),null);
			}
		}    
	    
		/**
		 * Only a real change of focus starts a wipe of type 1, so repeated calls with the same
		 * value stay silent.
		 */
		private void setFocused(boolean focus_flag){
			// フォーカスが変化したらクロスフェードをおこなう
			if (focus!=focus_flag){
				((Avg)context).tcanvas.setWipe(1,null,0);
			}
			
			focus=focus_flag;
		}    

		private void setPos(int x,int y){
		    this.x=x;
		    this.y=y;
		}
		
		private void setVisible(boolean visible){
		    this.visible=visible;
		}	
	}		
}
