/*
 * Implements ApiService, which declares no methods, and adds no members of its own.
 */
package com.tordera.loan.api;

import com.tordera.loan.api.callback.ApiService;

public class ApiServiceImpl implements ApiService {
}
