package ir.zaltebex.core.storage;

public final class R {
  private R() {}
}
