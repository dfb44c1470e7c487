/*
 * Shows a popup grid of color circles loaded from a string-array resource, and reports the tapped
 * color string to a listener. The constructor inflates the layout and builds the adapter right
 * away. The inner adapter reads the popup's shared colors field, and a tap both notifies the
 * listener and dismisses the popup.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.zalterex.notepad.R;

public class ColorGridPopup extends PopupWindow {
	
	  private Context context;
	  String[] colors;
	  private OnColorChosenListener listener;
	  

	  public ColorGridPopup(Context context, OnColorChosenListener listener) {
	    super(context);
	    this.context = context;
	    this.listener = listener;
	    initPopup();
	  }

	  private void initPopup() {

	    // The popup is built in the constructor, so the grid and its adapter exist before any
	    // caller can call setColors.
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
	    View popupView = inflater.inflate(R.layout.color_palate_grid, null);

	    setupGrid(popupView);

	    // A background drawable has to be set for outside touches to dismiss the popup, so a
	    // transparent one is supplied.
	    setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	    setOutsideTouchable(true);
	    setContentView(popupView);
	    
	    setFocusable(true);
	  }

	  private void setupGrid(View popupView) {
	    
	   
		    GridView gridView = popupView.findViewById(R.id.gridview);
		    final ColorGridAdapter adapter = new ColorGridAdapter();
		    gridView.setAdapter(adapter);
		    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		      @Override
		      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        // Items are the raw strings from the array, passed on unchanged, so the listener
		        // receives them in whatever format the resource uses.
		        String selectedColor = adapter.getItem(position).toString();
		        if (listener != null) {
		          listener.onColorSelected(selectedColor);
		        }
		        dismiss();
		      }
		    });

		    
		    
	  }
	  
	  /**
	   * The adapter reads this field on every call, so a new array changes what later getCount and
	   * getView calls see; nothing here tells the grid to redraw.
	   */
	  public void setColors(String[] colors) {
		  this.colors = colors;
	  }
	  
	  public void showAtAnchor(View root) {
		    final DisplayMetrics displaymetrics = this.context.getResources().getDisplayMetrics();
		    // With Gravity.CENTER the offsets are measured from the screen centre. For example,
		    // with root at x=100 on a 1080-pixel-wide screen, x is 100-540=-440, so the popup sits
		    // 440 pixels left of centre, lowered by root's y.
		    this.showAtLocation(root, Gravity.CENTER, (int)root.getX()-displaymetrics.widthPixels/2, (int)root.getY());
		  }
	  


	  public interface OnColorChosenListener {
	    void onColorSelected(String selectedColor);
	  }

	  class ColorGridAdapter extends BaseAdapter {
		  ColorGridAdapter() {
			  // Filling colors from the resource here overwrites anything stored by setColors
			  // before the adapter was created.
			  colors =context.getResources().getStringArray(R.array.color_choices);			 
		  }
		  
		@Override
	    public int getCount() {
	      return colors.length;	    	  	    	  
	    }

	    @Override
	    public Object getItem(int position) {
	      return colors[position];
	    }

	    @Override
	    public long getItemId(int position) {
	      // Every item reports id 0; the click handler uses the position, not the id.
	      return 0;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	      ColorGridViewHolder colorViewHolder;

	      if (convertView == null) {
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
	        convertView = inflater.inflate(R.layout.color_palate_item, parent, false);
	        colorViewHolder = new ColorGridViewHolder();
	        convertView.setTag(colorViewHolder);
	      } else {
	        colorViewHolder = (ColorGridViewHolder) convertView.getTag();
	      }

	      // The circle is fetched again and tinted on every bind, so a recycled row always shows
	      // the color for its current position. Color.parseColor throws on a string it cannot
	      // parse.
	      colorViewHolder.colorView = convertView.findViewById(R.id.color);
	      Drawable coloredCircle = context.getResources().getDrawable(R.drawable.circle);
	     coloredCircle.setTint(Color.parseColor(colors[position]));
	      colorViewHolder.colorView.setImageDrawable(coloredCircle);

	      return convertView;
	    }

	    class ColorGridViewHolder {
	      ImageView colorView;
	    }
	  }
	}
