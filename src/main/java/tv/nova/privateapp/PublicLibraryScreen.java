package tv.nova.privateapp;

/** The signed-out public library. */
final class PublicLibraryScreen {
  /** A catalogue item's kind as shown beside its year, for example "2021   ·   Movie". */
  static String name(String kind) {
    switch (kind == null ? "" : kind) {
      case "movies": case "movie": return "Movie";
      case "series": return "Series";
      case "episode": return "Episode";
      case "live": return "Live TV";
      default: return "Title";
    }
  }
}
