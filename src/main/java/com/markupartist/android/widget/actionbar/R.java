package com.markupartist.android.widget.actionbar;

/**
 * Simple R for the actionbar lib.
 */
public final class R {
	
	public static final class drawable {
	    public static final int actionbar_background=0x7f020000;
	    public static final int actionbar_btn=0x7f020001;
	    public static final int actionbar_btn_home=0x7f020002;
	    public static final int actionbar_btn_normal=0x7f020003;
	    public static final int actionbar_btn_pressed=0x7f020004;
	    public static final int icon=0x7f020031;
	  
	}
	
	
	public static final class attr {
	    public static final int title=0x7f010000;
	}
	
	public static final class color {
	    public static final int actionbar_separator=0x7f050000;
	    public static final int actionbar_title=0x7f050001;
	    public static final int actionbar_background_start=0x7f050002;
	    public static final int actionbar_background_end=0x7f050003;
	    public static final int actionbar_background_item_pressed_start=0x7f050004;
	    public static final int actionbar_background_item_pressed_end=0x7f050005;
	    
	}
	
	public static final class dimen {
	    public static final int actionbar_height=0x7f070000;
	    public static final int actionbar_item_height=0x7f070001;
	    public static final int actionbar_item_width=0x7f070002;
	    public static final int footer_height=0x7f070003;
	}
	
	public static final class id {
	    public static final int actionbar_title=0x7f0a000b;
	    public static final int screen = 0x7f0a0005;
	    public static final int actionbar_home = 0x7f0a0006;
	    public static final int actionbar_home_logo = 0x7f0a0007;
	    public static final int actionbar_home_bg = 0x7f0a0008;
	    public static final int actionbar_home_btn = 0x7f0a0009;
	    public static final int actionbar_item_holder = 0x7f0a000c;
	    public static final int actionbar_actions = 0x7f0a000a;
	    public static final int actionbar_item = 0x7f0a000d;	  
	}
	
	
	public static final class layout {
	    public static final int actionbar=0x7f030001;
	    public static final int actionbar_item=0x7f030002;
	    
	}
	
	public static final class string {
	     public static final int hello=0x7f080000;
	    
	     public static final int app_name=0x7f080001;
	     
	     public static final int actionbar_activity_not_found=0x7f080002;
	}
	
	
	public static final class style{
		public static final int ActionBar=0x7f090000;
		public static final int ActionBarItemHolder=0x7f090001;
		public static final int ActionBarItem=0x7f090002;		
		public static final int ActionBarHomeItem=0x7f090003;
	}
	
    public static final class styleable {
    	/** Attributes that can be used with a ActionBar.
    	 * <p>Includes the following attributes:</p>
    	 * <table>
    	 * <colgroup align="left" />
    	 * <colgroup align="left" />
    	 * <tr><th>Attribute</th><th>Description</th></tr>
    	 * <tr><td><code>{@link #ActionBar_title com.markupartist.android.widget.actionbar:title}</code></td><td></td></tr>
    	 * </table>
    	 * @see #ActionBar_title
    	 */
    	public static final int[] ActionBar = { R.attr.title };
    	/**
    	  * <p>This symbol is the offset where the {@link com.markupartist.android.widget.actionbar.R.attr#title}
    	  * attribute's value can be found in the {@link #ActionBar} array.
    	  * 
    	  * @attr name com.markupartist.android.widget.actionbar:title
    	  */
    	public static final int ActionBar_title = 0;
    };
    
    
	
}
