/*
 * Ties the shape tool's paint state to its menu controls and the toolbar icon. The constructor
 * builds the size, colour and stamp helpers and calls initState, which restores everything from
 * the state prefs. inflateMenu later binds those helpers and the type and dash controls to the
 * inflated layout, onShow re-syncs the helpers each time the menu opens, and onHide writes all
 * choices back. The toolbar icon follows the shape type, or the selected stamp when the type is
 * ICON.
 */
package com.galsario.remote.whiteboard.menu;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.galsario.classroom.R;
import com.galsario.remote.whiteboard.WhiteboardContext;
import com.galsario.remote.whiteboard.menu.component.BaseTableRadioGroup;
import com.galsario.remote.whiteboard.menu.component.ColorTable;
import com.galsario.remote.whiteboard.menu.component.ShapeStampRadioGroup;
import com.galsario.remote.whiteboard.menu.component.SizeSeekBarHelper;
import com.galsario.remote.whiteboard.paintstate.ShapePaintState;

/**
 * Shape menu: the shape type (oval, rectangle, line, arrow or stamp), dashed lines, colour and
 * size, and which stamp the stamp type draws. The stamps show only for the stamp type, since they
 * set the icon of the state's current type.
 */
public class ShapesMenu extends ToolMenu {

	private static final String SHAPE_TYPE_PREF = "wb_shape_type";
	private static final String SHAPE_DASH_PREF = "wb_shape_dash";

	private SizeSeekBarHelper sizeSlider;
	private ColorTable colorGroup;
	private ShapeStampRadioGroup stampGroup;
	private RadioGroup stampRadioGroup;

	public ShapesMenu(WhiteboardContext controller) {
		super(controller);

		sizeSlider = new SizeSeekBarHelper("wb_shape_size", 0, 20);
		colorGroup = new ColorTable(controller.getResources(), "wb_shape_color", 0);
		stampGroup = new ShapeStampRadioGroup(controller.getResources(), "wb_shape_stamp", 0);
		toolIcon = (ImageView) controller.findChildView(R.id.wb_toolbar_shape);
		initState();
	}

	private ShapePaintState getShapeState() {
		return (ShapePaintState) paintState;
	}

	@Override
	public void initState() {
		SharedPreferences prefs = controller.getStatePrefs();
		// The state is created with type ICON and the stamp prefs are restored before the saved
		// type is applied, so the restored stamp is tied to the ICON type. The saved type, RECT by
		// default, then replaces it.
		ShapePaintState state = new ShapePaintState(ShapeType.ICON);
		paintState = state;
		stampGroup.restore(prefs, state);
		// The stored string has to be a ShapeType constant name, as onHide writes it.
		state.setType(ShapeType.valueOf(prefs.getString(SHAPE_TYPE_PREF, ShapeType.RECT.name())));
		state.setDashEnable(prefs.getBoolean(SHAPE_DASH_PREF, false));
		sizeSlider.restore(prefs, state);
		colorGroup.restore(prefs, state);
		onIconSelected(getIconRes());
	}

	@Override
	public void inflateMenu() {
		super.inflateMenu();

		menuView = controller.inflateLayout(R.layout.wb_menu_shapes);
		// Index 0 puts the shape controls ahead of any children already in the container.
		menuContainer.addView(menuView, 0);

		RadioGroup typeGroup = (RadioGroup) menuView.findViewById(R.id.wb_menu_shape_type_group);
		stampRadioGroup = (RadioGroup) menuView.findViewById(R.id.wb_menu_stamp_radio_group);
		// Checking before the listener is attached keeps this restore from running the listener. A
		// type with no tagged button gives NO_ID, which leaves nothing checked.
		typeGroup.check(BaseTableRadioGroup.getButtonId(typeGroup, getShapeState().getType().name()));
		typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each type button's tag holds a ShapeType name. Changing the type also shows or
				// hides the stamps and swaps the toolbar icon.
				getShapeState().setType(ShapeType.valueOf(group.findViewById(checkedId).getTag().toString()));
				showStamps();
				onIconSelected(getIconRes());
				preview.refresh(paintState);
			}
		});

		CheckBox dash = (CheckBox) menuView.findViewById(R.id.wb_menu_shape_dash);
		dash.setChecked(paintState.isDash());
		dash.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				paintState.setDashEnable(isChecked);
				preview.refresh(paintState);
			}
		});

		colorGroup.attach((RadioGroup) menuView.findViewById(R.id.wb_menu_color_radio_group), paintState, preview, this);
		sizeSlider.attach((SeekBar) menuView.findViewById(R.id.wb_menu_shape_sizeBar), paintState, preview, this);
		// Attaching the stamp group checks its saved button and reports its icon, which
		// onIconSelected ignores in favour of getIconRes.
		stampGroup.attach(stampRadioGroup, paintState, preview, this);
		showStamps();
	}

	private void showStamps() {
		stampRadioGroup.setVisibility(getShapeState().getType() == ShapeType.ICON ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onShow() {
		sizeSlider.bindMenu(this);
		colorGroup.bindMenu(this);
		stampGroup.bindMenu(this);
	}

	@Override
	protected void onHide() {
		SharedPreferences prefs = controller.getStatePrefs();
		sizeSlider.save(prefs);
		colorGroup.save(prefs);
		stampGroup.save(prefs);
		// commit writes synchronously, so the type and dash are stored by the time onHide returns.
		prefs.edit().putString(SHAPE_TYPE_PREF, getShapeState().getType().name())
				.putBoolean(SHAPE_DASH_PREF, paintState.isDash()).commit();
	}

	/** The colour and stamp choices report their own icons; the toolbar shows the shape's. */
	@Override
	public void onIconSelected(int res) {
		toolIcon.setImageResource(getIconRes());
		controller.setLastPickedImage(getIconRes());
	}

	@Override
	public int getIconRes() {
		return getShapeState().getType() == ShapeType.ICON ? stampGroup.getSelectedIconRes()
				: R.drawable.wb_toolbar_shape_d;
	}
}
