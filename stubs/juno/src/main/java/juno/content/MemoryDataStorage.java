// Stand-in for the juno library's MemoryDataStorage: its in-memory token storage.
package juno.content;

/** Memory-only storage: a JwtTokenProvider given one keeps its token in memory, lost when the process ends. */
public class MemoryDataStorage {
}
