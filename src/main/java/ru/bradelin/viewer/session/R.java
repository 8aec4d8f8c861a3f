package ru.bradelin.viewer.session;

public final class R {
  private R() {}
}
