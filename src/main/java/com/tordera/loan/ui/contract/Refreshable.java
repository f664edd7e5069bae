/*
 * Contract for anything that can reload its content on request.
 */
package com.tordera.loan.ui.contract;

public interface Refreshable {

    void refresh();
}
