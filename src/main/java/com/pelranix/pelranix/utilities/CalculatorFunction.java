/*
 * Lists the calculator functions that can be locked, each tying an identifier string to a view in
 * the CustomCalculatorActivity layout, with a static map resolving identifiers back to constants.
 * Tapping a function's frame toggles its lock. The frame then gets a lock image and a dimmed
 * background, the activity's disabled-function list is updated, and the assigned OperationType is
 * asked to recheck its category. Lock state and category live on the enum constants, so they are
 * shared by every activity instance for the life of the process.
 */
package com.pelranix.pelranix.utilities;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

import com.pelranix.pelranix.R;
import com.pelranix.pelranix.activities.CustomCalculatorActivity;

import java.util.HashMap;
import java.util.Map;

public enum CalculatorFunction {
    SIN("sin", R.id.textViewTrigSin),
    COS("cos", R.id.textViewTrigCos),
    TAN("tan", R.id.textViewTrigTan),
    CSC("csc", R.id.textViewTrigCsc),
    SEC("sec", R.id.textViewTrigSec),
    COT("cot", R.id.textViewTrigCot),
    ARCSIN("asin", R.id.textViewTrigArcSin),
    ARCCOS("acos", R.id.textViewTrigArcCos),
    ARCTAN("atan", R.id.textViewTrigArcTan),
    ARCCSC("acsc", R.id.textViewTrigArcCsc),
    ARCSEC("asec", R.id.textViewTrigArcSec),
    ARCCOT("acot", R.id.textViewTrigArcCot),
    SINH("sinh", R.id.textViewTrigSinh),
    COSH("cosh", R.id.textViewTrigCosh),
    TANH("tanh", R.id.textViewTrigTanh),
    CSCH("csch", R.id.textViewTrigCsch),
    SECH("sech", R.id.textViewTrigSech),
    COTH("coth", R.id.textViewTrigCoth),
    SQRT("sqrt", R.id.textViewAlgSqrt),
    SQRTN("nth-root", R.id.textViewAlgSqrtn),
    ABSOLUTE_VAL("absolute-value", R.id.textViewAlgAbsoluteVal),
    POWER_2("square", R.id.textViewAlgPower2),
    POWER_N("exponent", R.id.textViewAlgPowerN),
    LOG("log", R.id.textViewAlgLog),
    SPECIAL_LOG("log-b", R.id.textViewAlgSpecialLog),
    NATURAL_LOG("ln", R.id.textViewAlgNaturalLog),
    MOD("mod", R.id.textViewAlgMod),
    PERCENTAGE("percent", R.id.textViewAlgPercentage),
    GCD("gcd", R.id.textViewAlgGCD),
    LCM("lcm", R.id.textViewAlgLCM),
    CONVERT("frac-to-dec", R.id.textViewAlgConvert),
    MEAN("mean", R.id.textViewStatMean),
    MEDIAN("median", R.id.textViewStatMedian),
    MODE("mode", R.id.textViewStatMode),
    MIN("min", R.id.textViewStatMin),
    MAX("max", R.id.textViewStatMax),
    RANGE("range", R.id.textViewStatRange),
    COMBINATION("ncr", R.id.textViewStatCombination),
    PERMUTATION("npr", R.id.textViewStatPermutation),
    FACTORIAL("factorial", R.id.textViewStatFactorial),
    DEVIATION("std", R.id.textViewStatDeviation),
    VARIANCE("var", R.id.textViewStatVariance),
    SORT("sort", R.id.textViewStatSort),
    DERIVATIVE("derivative", R.id.textViewCalcDerivative),
    INDEFINITE_INTEGRAL("integral", R.id.textViewCalcIndefiniteIntegral),
    SIGMA_SUM("summation", R.id.textViewCalcSigmaSum),
    PI_PRODUCT("pi_product", R.id.textViewCalcPiProduct),
    MIN_MAX("min_max", R.id.textViewGraphMinMax),
    X_INT("x_int", R.id.textViewGraphXInt),
    Y_INT("y_int", R.id.textViewGraphYInt),
    ROUND("round", R.id.textViewGraphRound),
    LIN_REG("lin-reg", R.id.textViewGraphLinReg),
    QUAD_REG("quad-reg", R.id.textViewGraphQuadReg),
    EXP_REG("exp-reg", R.id.textViewGraphExpReg),
    INTERCEPT("intercepts", R.id.textViewGraphIntercept),
    FLOOR("floor", R.id.textViewGraphFloor),
    CEIL("ceil", R.id.textViewGraphCeil),
    GRAPH_DOMAIN("set-domain", R.id.textViewGraphDomain),
    GRAPH_RANGE("set-range", R.id.textViewGraphRange),
    LESS_THAN("lesser-than", R.id.textViewGraphLessThan),
    GREATER_THAN("greater-than", R.id.textViewGraphGreaterThan),
    FUNC_TRANSFORMATION("button-fn-trans-soft-graph", R.id.textViewGraphFuncTransformation),
    PARAMETRIC_EQUATION("parametric", R.id.textViewGraphParametricEquation),
    POLAR_COORDS("polar", R.id.textViewGraphPolarCoords),
    COMPOSITE("composite-function", R.id.textViewGraphComposite);


    /**
     * Filled once in the static block below; lookups on an unknown or null string return null.
     */
    private static Map<String, CalculatorFunction> lookupMap = new HashMap<>();

    private String relatedCalculatorId;
    private int relatedViewId;
    private boolean isLocked;
    private OperationType relatedCategory;

    static  {
        for(CalculatorFunction calculatorFunction : CalculatorFunction.values()) {
            lookupMap.put(calculatorFunction.relatedCalculatorId, calculatorFunction);
        }
    }

    /**
     * For example "nth-root" returns SQRTN, while a string not listed above returns null.
     */
    public static CalculatorFunction findCalculatorFunctionWithValue(String value) {
        return lookupMap.get(value);
    }


    /**
     * Every constant starts unlocked; relatedCategory stays null until setRelatedCategory is
     * called.
     */
    CalculatorFunction(@NonNull String relatedCalculatorId, @IdRes int relatedViewId) {
        this.relatedCalculatorId = relatedCalculatorId;
        this.relatedViewId = relatedViewId;
        isLocked = false;
    }

    /**
     * Flips the current state, then lets the category update itself; setRelatedCategory must have
     * run first, since relatedCategory is dereferenced here.
     */
    public void lockUnlockFunction(@NonNull final Activity activity) {
        if(isLocked) {
            unlockFunction(activity);
        } else {
            lockFunction(activity);
        }
        relatedCategory.shouldLockUnlockCategory(activity);
    }

    /**
     * The view must sit directly in a FrameLayout with a non-null background, and activity must be
     * a CustomCalculatorActivity. Index 0 means no lock image exists yet, so one is inserted at
     * index 0 and the text view moves to index 1; later locks find the image at index 0 and only
     * show it.
     */
    public void lockFunction(@NonNull Activity activity){
        View textView = activity.findViewById(relatedViewId);
        FrameLayout textViewParent = (FrameLayout) textView.getParent();
        int indexOfTextView = textViewParent.indexOfChild(textView);
        if(indexOfTextView == 0) {
            ImageView lockImage = new ImageView(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            lockImage.setImageResource(R.drawable.ic_lock);
            lockImage.setAlpha(0.31f);
            textViewParent.addView(lockImage, 0, params);
        } else {
            View lockImage = textViewParent.getChildAt(0);
            lockImage.setVisibility(View.VISIBLE);
        }
        // Alpha 120 of 255 dims the frame to about 47% opacity.
        textViewParent.getBackground().setAlpha(120);
        isLocked = true;
        ((CustomCalculatorActivity) activity).addDisabledFunction(relatedCalculatorId);
    }

    /**
     * Relies on lockFunction having already inserted the lock image at index 0; the image is
     * hidden, not removed, so a later lock reuses it.
     */
    public void unlockFunction(@NonNull Activity activity) {
        View textView = activity.findViewById(relatedViewId);
        FrameLayout textViewParent = (FrameLayout) textView.getParent();
        View lockImage = textViewParent.getChildAt(0);
        lockImage.setVisibility(View.INVISIBLE);
        // 255 restores full opacity.
        textViewParent.getBackground().setAlpha(255);
        isLocked = false;
        ((CustomCalculatorActivity) activity).removeDisabledFunction(relatedCalculatorId);
    }

    /**
     * The listener goes on the parent frame, so a tap anywhere in it toggles the lock; it captures
     * the given activity, so it is set again for each new activity.
     */
    public void setListener(@NonNull final Activity activity) {
        View textView = activity.findViewById(relatedViewId);
        FrameLayout textViewParent = (FrameLayout) textView.getParent();
        textViewParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lockUnlockFunction(activity);
            }
        });
    }

    public String getRelatedCalculatorId() {
        return relatedCalculatorId;
    }


    public boolean isLocked() {
        return isLocked;
    }

    /**
     * Changes only the flag, without touching the views or the activity's disabled list, so the
     * next toggle acts on the new value.
     */
    public void setLocked(boolean locked) {
        isLocked = locked;
    }

    public void setRelatedCategory(@NonNull OperationType operationType) {
        this.relatedCategory = operationType;
    }
}
