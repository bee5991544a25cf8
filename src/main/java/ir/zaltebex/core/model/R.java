package ir.zaltebex.core.model;

public final class R {
  private R() {}
}
