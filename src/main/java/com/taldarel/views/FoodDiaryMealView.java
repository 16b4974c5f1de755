/*
 * A vertical panel pairing a meal label with an editable description, both optionally preset from
 * XML attributes. After construction, callers set the label, description, minimum line count and
 * colors through thin wrappers on the two children. The description is read back through
 * Helper.onlyAscii rather than as the raw field content.
 */
package com.taldarel.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldarel.CustomColors;
import com.taldarel.R;
import com.taldarel.support.Helper;

public class FoodDiaryMealView extends LinearLayout {

    Context mContext;
    TextView mealLabel;
    EditText mealDescriptionHolder;
    /**
     * Built once from the constructor's context and used only by getDescription.
     */
    Helper helper;

    public FoodDiaryMealView(Context context){
        this(context, null);
    }

    public FoodDiaryMealView(Context context, AttributeSet attrs){
        super(context, attrs);

        mContext = context;

        helper = new Helper(mContext);

        final TypedArray styledAttributes = context.obtainStyledAttributes(
                attrs, R.styleable.FoodDiaryMealAttributes, 0, 0);

        String mealName = styledAttributes.getString(R.styleable.FoodDiaryMealAttributes_name);
        String mealDescription = styledAttributes.getString(R.styleable.FoodDiaryMealAttributes_description);

        styledAttributes.recycle();

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.START);
        setBackgroundColor(getResources().getColor(R.color.ptd_black_trans1));

        setPadding(15, 15, 15, 15);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.food_diary_meal_view_layout, this, true);

        // Children are fetched by position, so the layout must put the TextView first and the
        // EditText second.
        mealLabel = (TextView) getChildAt(0);
        mealLabel.setText(mealName);

        mealDescriptionHolder = (EditText) getChildAt(1);
        mealDescriptionHolder.setText(mealDescription);
    }

    public void setName(String mealName){
        mealLabel.setText(mealName);
    }

    public void setDescription(String mealDescription){
        mealDescriptionHolder.setText(mealDescription);
    }

    /**
     * Returns the field's current text passed through Helper.onlyAscii, not the raw text.
     */
    public String getDescription(){
        return helper.onlyAscii(mealDescriptionHolder.getText().toString());
    }

    public void setMinLines(int minLines) {
        mealDescriptionHolder.setMinLines(minLines);
    }

    // Apply custom colors to the description field
    public void setColors(CustomColors colors) {
        colors.updateEditText(mealDescriptionHolder);
    }

}
