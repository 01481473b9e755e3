package com.pelranix.pelranix.utilities;

import android.app.Activity;
import android.widget.TextView;

import androidx.annotation.IdRes;

import com.pelranix.pelranix.R;

import java.util.EnumSet;

/**
 * The function categories of the custom-calculator screen. Each owns a run of CalculatorFunction
 * constants (declared in category order) and a counter view that shows how many of them are
 * locked.
 */
public enum OperationType {
    TRIGONOMETRY(CalculatorFunction.SIN, CalculatorFunction.COTH, R.id.textViewTrigLockCounter),
    ALGEBRA(CalculatorFunction.SQRT, CalculatorFunction.CONVERT, R.id.textViewAlgLockCounter),
    STATISTICS(CalculatorFunction.MEAN, CalculatorFunction.SORT, R.id.textViewStatLockCounter),
    CALCULUS(CalculatorFunction.DERIVATIVE, CalculatorFunction.PI_PRODUCT, R.id.textViewCalcLockCounter),
    GRAPH(CalculatorFunction.MIN_MAX, CalculatorFunction.COMPOSITE, R.id.textViewGraphLockCounter);

    private final EnumSet<CalculatorFunction> functions;
    private final int counterViewId;

    OperationType(CalculatorFunction first, CalculatorFunction last, @IdRes int counterViewId) {
        this.functions = EnumSet.range(first, last);
        this.counterViewId = counterViewId;
    }

    /**
     * Ties each function to this category and makes its tile toggle the lock.
     */
    public void setListeners(Activity activity) {
        for (CalculatorFunction function : functions) {
            function.setRelatedCategory(this);
            function.setListener(activity);
        }
    }

    /**
     * Shows the category as locked when all its functions are, otherwise how many are locked.
     */
    public void shouldLockUnlockCategory(Activity activity) {
        int lockedCount = 0;
        for (CalculatorFunction function : functions) {
            if (function.isLocked()) {
                lockedCount++;
            }
        }
        showCounter(activity, lockedCount);
    }

    /**
     * A new calculator control starts with nothing locked.
     */
    public void initializeCounter(Activity activity) {
        showCounter(activity, 0);
    }

    private void showCounter(Activity activity, int lockedCount) {
        TextView counter = activity.findViewById(counterViewId);
        if (lockedCount == functions.size()) {
            counter.setText(R.string.core_category_all_locked);
        } else {
            counter.setText(activity.getString(R.string.core_category_locked_counter, lockedCount, functions.size()));
        }
    }
}
