package ru.bradelin.viewer.auth;

public final class R {
  private R() {}
}
