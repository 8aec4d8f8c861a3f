package ru.bradelin.viewer.transport;

public final class R {
  private R() {}
}
