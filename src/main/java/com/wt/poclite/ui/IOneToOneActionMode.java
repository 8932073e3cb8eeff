/*
 * Single-method interface; implementers decide what startUserActionMode does with the given
 * PTTUser.
 */
package com.wt.poclite.ui;

import com.wt.poclite.data.PTTUser;

public interface IOneToOneActionMode {
    void startUserActionMode(PTTUser user);
}
