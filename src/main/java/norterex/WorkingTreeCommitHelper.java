/*
 * Builds a working-tree or index change and splices it into a list of changes, just before the
 * change for the helper's branch. prependWorkingTree first walks the descendants of the listed
 * changes to collect those outside the list. It then derives a title and kind from the status
 * options, status counts and indexer details, and asks the factory for the new change. The last
 * created change is kept in pendingChange between calls and reused when an equivalent one is
 * built. Collected outside changes and the unused one get their parents detached, and the given
 * list is modified in place.
 */
package norterex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class WorkingTreeCommitHelper implements WorkingTreeProvider {
  @Nullable private final BranchRef branch;
  private final ChangeIndexer indexer;
  @NotNull private final ChangeFactory changeFactory;
  /**
   * Working-tree change from the previous call, kept so an equivalent new one can be swapped for
   * it.
   */
  private Change pendingChange;

  protected WorkingTreeCommitHelper(@Nullable BranchRef branch, ChangeIndexer indexer, @NotNull ChangeFactory changeFactory) {
    this.branch = branch;
    this.indexer = indexer;
    this.changeFactory = changeFactory;
  }

  @Nullable
  public WorkingTreeStatus prependWorkingTree(List<Change> changes, StatusOptions statusOptions) {
    Set<Change> changesSet = new HashSet<>(changes);

    Change branchChange = null;
    int branchPos = 0;
    List<Change> workList = new ArrayList<>();

	  for (int i = 0; i < changes.size(); i++) {
      Change change = changes.get(i);

      // Children are explored only when at least one of them lies outside the list.
      if (!changesSet.containsAll(change.getChildren()))
        workList.addAll(change.getChildren());

	    // If several changes carry the branch, the last one wins and sets the insert position.
	    if (Objects.equals(change.getBranchRef(), branch)) {
        branchChange = change;
	      branchPos = i;
      }
    }

    // collect the working tree nodes that hang below the changes but are not part of them
    Set<Change> done = new HashSet<>();
	  List<Change> toRemoveWorkingTree = new ArrayList<>();
	  while (workList.size() > 0) {
      Change change = workList.removeFirst();

      // The done set keeps shared descendants from being visited twice.
      if (done.add(change)) {
        if (!changesSet.contains(change)) {
	        Asserts.check(change.getKey() != null);

          Asserts.check(!toRemoveWorkingTree.contains(change));
          toRemoveWorkingTree.add(change);
        }

        workList.addAll(change.getChildren());
      }
    }

    // the branch's change is not among the changes
    if (changes.size() > 0 && branch != null && branchChange == null) {
      detachParents(toRemoveWorkingTree);
	    return null;
    }

    // first is the text appended to the title, second is a flag that alone forces a change to be
    // built.
    Pair<String, Boolean> indexDetails = indexer.getIndexDetails(changes);

    String indexTxt = indexDetails != null ? indexDetails.first : null;
    boolean indexLarge = indexDetails != null && indexDetails.second;

	  WorkingTreeStatus status = statusOptions.getStatus();

    Logger.LOG.debug(() -> "Prepend working tree for " + WorkingTreeStatus.describe(status));

	  Change newChange = null;

    boolean showIndex = statusOptions.isShowIndex();
    boolean showWorkingTree = statusOptions.isShowWorkingTree();
    if (showIndex || showWorkingTree || indexLarge) {
      StringBuilder titleBuilder = new StringBuilder();

      if (showIndex && showWorkingTree) {
        titleBuilder.append("Working Tree/Index");
	    } else if (showWorkingTree) {
        titleBuilder.append("Working Tree");
      } else if (showIndex) {
        titleBuilder.append("Index");
 		  } else {
        titleBuilder.append("Index");
      }

      // With no status, all counts are zero, so the kind falls to NONE unless conflicts or an
      // error say otherwise.
      int wtChanges = status != null ? status.getChangedCount() : 0;
      int stagedChanges = status != null ? status.getStagedCount() : 0;
      int submodulesWithChanges = status != null ?status.getModifiedSubmoduleCount() : 0;

		  GitException refError = status != null ? status.getError() : null;

	    boolean anyCount = false;

      // Counts are shown only when a head is known and no error was reported; for example 3
      // changed and 1 staged with both options set gives "Working Tree/Index (3 changed, 1
      // staged)", and all zero gives "(clean)".
      if (status != null && status.getHead() != null && refError == null) {
        titleBuilder.append(" (");

		    if (wtChanges > 0) {
          titleBuilder.append(wtChanges);
          titleBuilder.append(" changed");
          anyCount = true;
        }

		    if (stagedChanges > 0) {
          if (anyCount)
            titleBuilder.append(", ");

          titleBuilder.append(stagedChanges);
          titleBuilder.append(" staged");
          anyCount = true;
        }

		    if (submodulesWithChanges > 0) {
          if (anyCount)
            titleBuilder.append(", ");

          appendCount(submodulesWithChanges, titleBuilder, "submodule", "submodules");

          titleBuilder.append(" with modifications");
          anyCount = true;
		    }

        if (!anyCount)
          titleBuilder.append("clean");

        titleBuilder.append(")");
      }

		  if (indexTxt != null) {
        titleBuilder.append(", ");
        titleBuilder.append(indexTxt);
      }

      ChangeKind kind;
      // Order matters: conflicts outrank counts, and an error with no counts still yields MIXED
      // rather than NONE.
      if (status != null && status.hasConflicts())
		    kind = ChangeKind.CONFLICTS;
      else if (wtChanges > 0 && stagedChanges > 0)
        kind = ChangeKind.MIXED;
	    else if (wtChanges > 0)
        kind = ChangeKind.WT;
      else if (stagedChanges > 0)
        kind = ChangeKind.INDEX;
      else if (refError != null)
        kind = ChangeKind.MIXED;
      else
        kind = ChangeKind.NONE;

      if (refError != null) {
        titleBuilder.append(": ");

			  titleBuilder.append(refError.getMessage());

        String cause = refError.getDetails();
				if (cause != null) {
          titleBuilder.append("; ");
          titleBuilder.append(cause);
        }
      }

	    newChange = changeFactory.create(titleBuilder.toString(), kind);
    }

    if (newChange == null) {
      detachParents(toRemoveWorkingTree);
      return status;
    }

	  // The branch change becomes the parent, so sameChangeKey compares against it on the next
	  // call.
	  if (branchChange != null)
	    newChange.addParent(branchChange);

    // reuse the previous working tree change if it is equivalent
    if (sameChangeKey(newChange, pendingChange)) {
      // The freshly built change is discarded and detached, and the previous instance stays in the
      // tree.
      addIfMissing(newChange, toRemoveWorkingTree);
      newChange = pendingChange;
    } else {
      addIfMissing(pendingChange, toRemoveWorkingTree);
      pendingChange = newChange;
    }

    // An index text moves the insert position to the front of the list.
    if (indexTxt != null) {
      indexer.setIndexChange(newChange);
      branchPos = 0;
    }

    // Keeps the change being inserted from losing its parents, even if it was collected as an
    // outside descendant.
    toRemoveWorkingTree.remove(newChange);
	  detachParents(toRemoveWorkingTree);

    changes.add(branchPos, newChange);

    return status;
  }

	private boolean sameChangeKey(@Nullable Change x, @Nullable Change y) {
    // Two nulls count as equal; otherwise parents must match before the kind and title of the keys
    // are compared.
    if (x == null && y == null)
      return true;
	  else if ((x == null) != (y == null))
      return false;
	  else if (!Objects.equals(x.getParents(), y.getParents()))
      return false;
    else {
      ChangeKey kx = Asserts.notNull(x.getKey());
      ChangeKey ky = Asserts.notNull(y.getKey());

      return kx.getKind() == ky.getKind() && Objects.equals(kx.getTitle(), ky.getTitle());
    }
 	}

	private static void addIfMissing(@Nullable Change change, @NotNull List<Change> toRemove) {
    if (change != null && !toRemove.contains(change))
			toRemove.add(change);
  }

	private static void detachParents(List<Change> toRemove) {
	  for (Change change: toRemove) {
      // Iterates over a copy of the parent list so removing parents cannot disturb the iteration.
      for (Iterator<Change> parents = new ArrayList<>(change.getParents()).iterator(); parents.hasNext(); ) {
        Change parent = parents.next();

        change.removeParent(parent);
      }
    }
  }

	private static void appendCount(int value, StringBuilder titleBuilder, String singular, String plural) {
    titleBuilder.append(value);
		titleBuilder.append(" ");

    // 1 gives "1 submodule" and 2 gives "2 submodules".
    if (value > 1)
      titleBuilder.append(plural);
    else
      titleBuilder.append(singular);
  }
}
