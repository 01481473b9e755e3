package com.pelranix.pelranix.utilities;

import com.pelranix.pelranix.models.User;

import java.util.Comparator;

/**
 * Students who left or lost connection first, then pending (offline), then online. Only the
 * status is compared, so a stable sort keeps the earlier order within each group.
 */
public class SortByOfflineComparator implements Comparator<User> {

    @Override
    public int compare(User first, User second) {
        return rank(first.getIsTakingTest()) - rank(second.getIsTakingTest());
    }

    private int rank(StudentStatus status) {
        if (status == null) {
            return 3;
        }
        switch (status) {
            case LEFT:
            case DISCONNECTED:
                return 0;
            case OFFLINE:
                return 1;
            default:
                return 2;
        }
    }
}
