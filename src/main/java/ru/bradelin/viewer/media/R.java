package ru.bradelin.viewer.media;

public final class R {
  private R() {}
}
