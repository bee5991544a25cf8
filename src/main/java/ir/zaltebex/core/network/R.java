package ir.zaltebex.core.network;

public final class R {
  private R() {}
}
