package com.alvavex.svenbenny.serviceplus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Any 2xx status counts as success. Non-2xx responses and transport failures both report onError.
 */
public final class FulfillmentService$8 implements Callback<Void> {
    final FulfillmentService service;
    final ResponseListener listener;

    public FulfillmentService$8(FulfillmentService service, ResponseListener listener) {
        this.service = service;
        this.listener = listener;
    }

    @Override
    public final void onResponse(Call<Void> call, Response<Void> response) {
        if (response.isSuccessful()) {
            listener.onSuccess();
        } else {
            listener.onError();
        }
    }

    @Override
    public final void onFailure(Call<Void> call, Throwable t) {
        listener.onError();
    }
}
