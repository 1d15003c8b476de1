/*
 * Defines a source of changes rooted in a change tree, which applies a change to a repository file
 * entry and looks up per-entry change state.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ChangeSource extends ChangeHandler {
  @NotNull
  ChangeTree getRoot();

  boolean applyChange(@NotNull Change change, @NotNull Repository repository, @NotNull FileEntry entry, Progress progress) throws GitException;

	@Nullable
	ChangeState findState(FileEntry entry);

	@Nullable
	static ChangeTree getRootOf(@Nullable ChangeSource source) {
    return source != null ? source.getRoot() : null;
  }
}
