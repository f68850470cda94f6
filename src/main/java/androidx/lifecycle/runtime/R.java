package androidx.lifecycle.runtime;

/** @noinspection all*/
public final class R {

  private R() {}

  /** @noinspection all*/
  public static final class id {
    public static int view_tree_lifecycle_owner = 2131231332;

    private id() {}
  }
}
