// Stand-in for the Zendesk SDK's ZendeskConfig: the single entry point to the providers.
package com.zendesk.sdk.network.impl;

public enum ZendeskConfig {
    INSTANCE;

    private final ProviderStore providerStore = new ProviderStore();

    public ProviderStore provider() {
        return providerStore;
    }
}
