package com.alvavex.svenbenny.serviceplus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Only status 200 or 201 yields true; for example 204 yields false. onError is reserved for calls
 * that got no response.
 */
public final class FulfillmentService$6 implements Callback<Void> {
    final FulfillmentService service;
    final VerificationListener listener;

    public FulfillmentService$6(FulfillmentService service, VerificationListener listener) {
        this.service = service;
        this.listener = listener;
    }

    @Override
    public final void onResponse(Call<Void> call, Response<Void> response) {
        int code = response.code();
        boolean result = code == 200 || code == 201;
        listener.onResult(result);
    }

    @Override
    public final void onFailure(Call<Void> call, Throwable t) {
        listener.onError();
    }
}
