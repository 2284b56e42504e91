/*
 * Dagger factory for PairingPayloadCodec, which takes no dependencies. create returns one shared
 * factory held by a lazily loaded holder class, while each get still constructs a new codec.
 */
package com.evterio.comm.core.pairing;

import dagger.internal.Factory;

public final class PairingPayloadCodec_Factory implements Factory<PairingPayloadCodec> {
  @Override
  public PairingPayloadCodec get() {
    return newInstance();
  }

  public static PairingPayloadCodec_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PairingPayloadCodec newInstance() {
    return new PairingPayloadCodec();
  }

  private static final class InstanceHolder {
    static final PairingPayloadCodec_Factory INSTANCE = new PairingPayloadCodec_Factory();
  }
}
