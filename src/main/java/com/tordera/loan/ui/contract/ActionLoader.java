/*
 * Contract for loading one page of entries into a caller's list, and for cancelling.
 */
package com.tordera.loan.ui.contract;

import com.tordera.loan.ui.bean.ContentItem;

import java.util.List;

public interface ActionLoader {

    void loadPage(int page, List<ContentItem> items);

    void cancel();
}
