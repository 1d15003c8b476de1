/*
 * Turns a list of commit-graph changes into the ordered node list of a log graph, and keeps lookup
 * state over the laid-out result. layout and computeNodes both run prepareNodes. It copies the
 * input, resets each change, lets the working-tree provider add its node, folds recognised stash
 * groups out of the list, optionally reorders the rest from a start node, and reinserts each stash
 * group right before its base commit. layout then checks that parents and children stay inside the
 * list, runs LayoutEngine with an optional debug dumper, and stores the result through setNodes.
 * setNodes rebuilds the ref and auxiliary lookup maps and the selected node, then bumps
 * changeCount, so finders and getters reflect only the latest layout.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LogGraphLayout {

    private static final Logger log = Logs.getLogger("norterex.log.graph");
    private static final Logger statisticsLog =
            Logs.getLogger("norterex.statistics.log.graph.layout");

    /**
     * Defaults to null. When it names an existing directory, layout writes debug dumps there; when
     * it names anything else, layout only logs an error and runs without dumping.
     */
    private static final String debugDir = Settings.getString("log.graph.layout.debugDir", null);
    /**
     * This value and the two below are passed unchanged to DebugDumper, so they have no effect
     * unless debugDir names an existing directory.
     */
    private static final int debugMinActiveConnectors = Settings.getInt(
            "log.graph.layout.debugMinActiveConnectors", 0, Integer.MAX_VALUE, 0);
    private static final int debugMinInactiveConnectors = Settings.getInt(
            "log.graph.layout.debugMinInactiveConnectors", 0, Integer.MAX_VALUE, 0);
    private static final int debugLimit = Settings.getInt(
            "log.graph.layout.debugLimit", 0, Integer.MAX_VALUE, 250);

    /**
     * insertNodes reads this on every call, so a change takes effect on the next preparation. When
     * enabled, extracted stash nodes go to the head of the list.
     */
    private static final BooleanProperty stashesOnTop = new DefaultLayoutProps();

    private final @NotNull GraphSource repository;
    /**
     * The input changes as given. prepareNodes works on a copy, so this list keeps its order, but
     * its Change objects are shared and get reset and re-indexed in place.
     */
    private final List nodes;
    /**
     * Null until the first setNodes call. isLaidOut and getLayoutSize test it, and getLayoutNodes
     * hands out copies of it.
     */
    private List layoutNodes;
    /**
     * Counts the input list. It can differ from getLayoutSize, which counts whatever list the last
     * setNodes stored.
     */
    private final int nodeCount;
    /**
     * Incremented once per setNodes, so create already leaves it at 1.
     */
    private int changeCount;
    private final boolean complete;
    private final @Nullable PinnedInfo pinned;
    private final boolean hasWorkingTree;
    private final boolean collapsed;
    private @Nullable WorkingTreeStatus workingTreeNode;

    /**
     * setNodes rebuilds both maps. nodesByRef maps each laid-out change's ref to the change;
     * auxNodes holds parents that are outside the list, keyed by their aux id.
     */
    private final Map nodesByRef;
    private final Map auxNodes;
    /**
     * The last change in the stored list that matched the setNodes selector. After layout this is
     * the last marked change, so with several marked changes the later one wins.
     */
    private @Nullable Change selectedNode;
    private final RootSet refs;
    private final Repository refIndex;
    private final Set ignoredRefs;
    private final @NotNull LayoutConfig layoutConfig;

    private final @NotNull CommitInfo commitInfo;

    private final WorkingTreeProvider workingTreeProvider;
    private final WorkingTreeState workingTreeState;
    private final LaneAssigner laneAssigner;

    private final Set pinnedRefs;
    private final @NotNull StashIndex stashIndex;
    private final @Nullable Resolver resolver;

    private final @NotNull LayoutOptions options;
    private final @NotNull SortOrder sortOrder;
    private final @NotNull RowPolicy rowPolicy;
    private final @Nullable FocusTarget focusTarget;


    protected LogGraphLayout(
            @NotNull GraphSource repository,
            List nodes,
            @NotNull RootSet refs, boolean complete,
            @Nullable PinnedInfo pinned,
            boolean collapsed,
            Repository refIndex,
            Set ignoredRefs,
            @NotNull LayoutConfig layoutConfig,
            @NotNull WorkingTreeProvider workingTreeProvider,
            @NotNull WorkingTreeState workingTreeState,
            @NotNull LaneAssigner laneAssigner,
            @NotNull Set pinnedRefs,
            @NotNull CommitInfo commitInfo,
            @NotNull StashIndex stashIndex,
            @NotNull LayoutOptions options,
            @Nullable Resolver resolver,
            @NotNull SortOrder sortOrder,
            @NotNull RowPolicy rowPolicy,
            @Nullable FocusTarget focusTarget) {
        this.nodesByRef = new HashMap();
        this.auxNodes = new HashMap();
        this.repository = repository;
        this.refs = refs;
        // The layout counts as complete if the caller says so or if every parent of every input
        // node is itself an input node. For example, input [A, B] where B's only parent is A is
        // complete even when complete is false.
        this.complete = complete || hasNoExternalParents(nodes);
        // The working tree counts as shown exactly when pinned info is given. prepareNodes skips
        // stash extraction and reordering in that case.
        this.hasWorkingTree = pinned != null;
        this.collapsed = collapsed;
        this.nodeCount = nodes.size();
        this.nodes = nodes;
        this.pinned = pinned;
        this.refIndex = refIndex;
        this.ignoredRefs = ignoredRefs;
        this.layoutConfig = layoutConfig;
        this.workingTreeProvider = workingTreeProvider;
        this.workingTreeState = workingTreeState;
        this.laneAssigner = laneAssigner;
        this.pinnedRefs = pinnedRefs;
        this.commitInfo = commitInfo;
        this.stashIndex = stashIndex;
        this.options = options;
        this.resolver = resolver;
        this.sortOrder = sortOrder;
        this.rowPolicy = rowPolicy;
        this.focusTarget = focusTarget;
    }

    /**
     * Builds a layout with no nodes, empty roots and default collaborators, then stores an empty
     * result. It is therefore already laid out, with size 0 and changeCount 1.
     */
    public static LogGraphLayout create(@NotNull GraphSource repository) {
        LogGraphLayout layout = new LogGraphLayout(
                repository,
                Collections.emptyList(),
                new RootSet(Collections.emptySet(), Collections.emptySet(), Collections.emptySet()),
                true,
                null,
                true,
                Repository.create(),
                Collections.emptySet(),
                LayoutConfig.create(),
                WorkingTreeProvider.NONE,
                WorkingTreeState.NONE,
                LaneAssigner.create(),
                Collections.emptySet(),
                CommitInfo.create(),
                StashIndex.create(Repository.empty(), RefComparator.NATURAL, Limit.of(Integer.MAX_VALUE)),
                LayoutOptions.DEFAULT,
                null,
                SortOrder.DEFAULT,
                RowPolicy.DEFAULT,
                null);
        // This selector never matches, so no node is selected.
        layout.setNodes(new ArrayList(), change -> false);
        return layout;
    }

    public LayoutConfig getLayoutConfig() {
        return layoutConfig;
    }

    public @Nullable PinnedInfo getPinned() {
        return pinned;
    }

    public @Nullable WorkingTreeStatus getWorkingTreeNode() {
        return workingTreeNode;
    }

    public void layout(
            LayoutContext context,
            @NotNull Ordering ordering,
            boolean threadChecksEnabled,
            @NotNull StatLogger statLogger) {
        // The UI-thread guard only runs when the caller enables it; computeNodes applies it
        // unconditionally.
        if (threadChecksEnabled) {
            ThreadGuard.checkNotUiThread();
        }

        Timer timer = new Timer();
        // prepareNodes also replaces workingTreeNode and resets indices and lanes on the shared
        // changes.
        List weaved = prepareNodes(ordering);
        Set nodeSet = new HashSet(weaved);

        // A parent may sit outside the list only when it is auxiliary, and every child must be in
        // the list. The per-parent check only runs when some parent is missing, so the common case
        // costs one containsAll.
        for (Change change : (List<Change>) weaved) {
            if (!nodeSet.containsAll(change.getParents())) {
                for (Change parent : (List<Change>) change.getParents()) {
                    boolean parentOnList = nodeSet.contains(parent) || parent.isAux();
                    Checks.check(parentOnList);
                }
            }
            List children = change.getChildren();
            if (!nodeSet.containsAll(children)) {
                log.e("Nodeset does not contain all descendants for " + change + ": " + children);
                log.e("Nodeset: " + nodeSet.size() + " (list: " + weaved.size() + ")");
                for (Change ch : (List<Change>) weaved) {
                    log.e("  " + ch);
                }
                // A missing child is fatal. The whole list is logged first so the state can be
                // inspected, then layout aborts with the child list as the message.
                throw new LayoutException(children.toString());
            }
        }

        Path debugDirPath = debugDir != null ? Path.of(debugDir) : null;
        DebugDumper dumper;
        if (debugDirPath != null && Files.isDirectory(debugDirPath)) {
            // The start time, to the second and followed by a dash, is passed to DebugDumper along
            // with the label "graph".
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            String timestamp = format.format(new Date()) + "-";
            // The supplier emits one tagged line per contained ref, root id and aux id, so the
            // dump records which roots produced the graph.
            dumper = new DebugDumper(debugDirPath, timestamp, "graph", () -> {
                List strings = new ArrayList();
                for (Ref ref : Iterables.select(refs.getContainedRefs(), RefFilters.ALL)) {
                    strings.add("ROOT REF: " + ref.getName());
                }
                for (BranchRef ref : Iterables.select(refs.getRootIds(), BranchRefFilters.ALL)) {
                    strings.add("ROOT ID : " + ref.getId());
                }
                for (BranchRef ref : Iterables.select(refs.getAuxIds(), BranchRefFilters.ALL)) {
                    strings.add("AUX ID  : " + ref.getId());
                }
                return strings;
            }, debugMinActiveConnectors, debugMinInactiveConnectors, debugLimit);
        } else {
            if (debugDirPath != null) {
                log.e("Debug output directory '" + debugDirPath + "' does not exist.");
            }
            dumper = null;
        }

        // A fresh empty set is passed on every run, so no state passes between runs through this
        // argument.
        List layoutResult = LayoutEngine.layout(
                weaved, laneAssigner, context, new HashSet(), dumper);
        // Replaces the stored result. The last marked change, if any, becomes the selected node.
        setNodes(layoutResult, change -> change.isMarked());

        long elapsed = timer.elapsed();
        String statMessage = "graph layout of " + layoutResult.size() + " nodes";
        Timer.log(elapsed, () -> statMessage, statisticsLog);
        // Every run goes to the statistics logger through Timer.log, but only runs over 100 ms
        // reach the caller's statLogger. For example, 140 ms over 5000 nodes logs "140 ms: graph
        // layout of 5000 nodes".
        if (elapsed > 100) {
            statLogger.logStat(elapsed + " ms: " + statMessage);
        }
    }

    public @NotNull Set getRefNodes(@Nullable BranchRef ref) {
        Set nodes;
        // A null ref yields an empty set without querying refIndex.
        if (ref != null) {
            nodes = refIndex.get(ref);
        } else {
            nodes = Collections.emptySet();
        }
        return nodes;
    }

    List getNodes() {
        return nodes;
    }

    public @NotNull Set getPinnedRefs() {
        // A read-only view over the set given at construction.
        return Collections.unmodifiableSet(pinnedRefs);
    }

    public @NotNull CommitInfo getCommitInfo() {
        return commitInfo;
    }

    public @NotNull StashIndex getStashIndex() {
        return stashIndex;
    }

    public @NotNull LayoutOptions getOptions() {
        return options;
    }

    public @Nullable Resolver getResolver() {
        return resolver;
    }

    public @NotNull SortOrder getSortOrder() {
        return sortOrder;
    }

    public @NotNull RowPolicy getRowPolicy() {
        return rowPolicy;
    }

    public final @NotNull GraphSource getRepository() {
        return repository;
    }

    public final boolean isLaidOut() {
        return layoutNodes != null;
    }

    public final List getLayoutNodes() {
        // Returns a fresh copy on each call, so callers may modify it without touching the stored
        // layout. Callers should check isLaidOut first, since the stored list is null before any
        // setNodes.
        return new ArrayList(Checks.notNull(layoutNodes));
    }

    public final Set getNodeRefs() {
        // Reads refs from the input nodes, not the laid-out list, so auxiliary parents and any
        // working-tree node added during preparation are absent. Nodes with equal refs collapse
        // into one entry.
        return ((List<Change>) nodes).stream().map(node -> node.getRef()).collect(Collectors.toSet());
    }

    public final @Nullable Change findNode(@Nullable BranchRef ref) {
        return findNodeMaybeAux(ref, false);
    }

    public final @Nullable Change findNodeMaybeAux(@Nullable BranchRef ref, boolean includeAux) {
        // Laid-out nodes take precedence. Only when none has this ref and includeAux is set is the
        // auxiliary map consulted, whose keys are the aux ids recorded by setNodes.
        Change direct = (Change) nodesByRef.get(ref);
        if (direct == null && includeAux) {
            direct = (Change) auxNodes.get(ref);
        }
        return direct;
    }

    public final @Nullable Change getSelectedNode() {
        return selectedNode;
    }

    public final int getLayoutSize() {
        // Returns 0 before the first setNodes rather than failing.
        return layoutNodes != null ? layoutNodes.size() : 0;
    }

    public final int getNodeCount() {
        return nodeCount;
    }

    public final int getChangeCount() {
        return changeCount;
    }

    public final boolean isWorkingTreeShown() {
        return hasWorkingTree;
    }

    public final boolean isCollapsed() {
        return collapsed;
    }

    public final boolean isComplete() {
        return complete;
    }

    public final boolean containsRef(Ref ref) {
        return refs.getContainedRefs().contains(ref);
    }

    public RootSet getRefs() {
        return refs;
    }

    public static boolean anyNodeMarked(@Nullable LogGraphLayout layout, boolean folded, boolean unwrapped) {
        // A null layout counts as no match. folded asks for any node carrying stash info, and
        // unwrapped asks for any marked node. With both set either one suffices; with neither, the
        // answer is false. The layout must already be laid out, because getLayoutNodes is used.
        if (layout == null) {
            return false;
        }
        for (Change change : (List<Change>) layout.getLayoutNodes()) {
            if (folded && change.getStashInfo() != null
                    || unwrapped && change.isMarked()) {
                return true;
            }
        }
        return false;
    }

    public static Set filterReachable(@NotNull LogGraphLayout layout) {
        // Starts from every input node and drops each one that has parents but no auxiliary
        // parent. What remains are the parentless nodes plus those with at least one auxiliary
        // parent. For example, A (no parents), B (parent A) and C (parents A and auxiliary X)
        // yield {A, C}.
        Set reachable = new HashSet(layout.nodes);
        for (Change change : (List<Change>) layout.nodes) {
            List parents = change.getParents();
            if (parents.isEmpty()) {
                continue;
            }
            boolean anyAux = false;
            for (Change parent : (List<Change>) parents) {
                anyAux |= parent.isAux();
            }
            if (!anyAux) {
                reachable.remove(change);
            }
        }
        return reachable;
    }

    private static boolean hasNoExternalParents(List nodes) {
        // Any parent that is not in the list makes the result false. An empty list yields true.
        Set nodeSet = new HashSet(nodes);
        boolean hasExternal = false;
        for (Change change : (List<Change>) nodes) {
            for (Change parent : (List<Change>) change.getParents()) {
                if (!nodeSet.contains(parent)) {
                    hasExternal = true;
                    break;
                }
            }
        }
        return !hasExternal;
    }

    public List computeNodes(@NotNull Ordering ordering) {
        // Runs the same preparation as layout without running the engine or storing a result. It
        // still replaces workingTreeNode and rewrites indices and lanes on the shared Change
        // objects.
        ThreadGuard.checkNotUiThread();
        return prepareNodes(ordering);
    }

    private @NotNull List prepareNodes(@NotNull Ordering ordering) {
        // The copy keeps this.nodes in input order. The elements are shared, though, so reset,
        // index and lane changes show through both lists.
        List nodes = new ArrayList(this.nodes);

        for (Change change : (List<Change>) nodes) {
            change.reset();
        }

        // workingTreeNode is replaced on every preparation, and becomes null when there is no
        // provider.
        workingTreeNode = workingTreeProvider != null
                ? workingTreeProvider.prependWorkingTree(nodes, workingTreeState) : null;

        // Numbers the list, including any working-tree node, before stash groups are taken out.
        assignIndices(nodes, true);

        // Recognised stash groups leave the list here and return only in insertStashes, in front
        // of their base commit.
        Repository stashByRef = groupStashes(nodes);
        if (!hasWorkingTree) {
            // Without a working tree, nodes carrying stash info are also pulled out so reordering
            // sees only the remaining graph. insertNodes then puts them back as one block.
            List stashNodes = extractStashNodes(nodes);
            reorder(nodes, ordering, sortOrder, focusTarget);
            insertNodes(stashNodes, nodes);
        }

        // Runs after any reorder, so each group lands in front of its base commit's final
        // position. The second numbering then covers the reinserted nodes and the auxiliary
        // parents.
        insertStashes(nodes, stashByRef);
        assignIndices(nodes, true);

        checkOrder(nodes);

        return nodes;
    }

    public static void checkUnique(List nodes) {
        Set seen = new HashSet();
        // Fails on the first node seen twice, as judged by Change's equals and hashCode.
        for (Change node : (List<Change>) nodes) Checks.check(seen.add(node));
    }

    private void setNodes(List newNodes, Predicate<Change> selector) {
        // The new list is validated before any stored state is touched.
        checkOrder(newNodes);

        layoutNodes = newNodes;
        selectedNode = null;
        nodesByRef.clear();
        auxNodes.clear();

        // Collects every parent of every node, then drops the list's own nodes. This leaves the
        // parents outside the list, each of which must be auxiliary and is stored under its aux
        // id.
        Set auxCandidates = new HashSet();

        for (Change change : (List<Change>) newNodes) {
            BranchRef ref = change.getRef();
            nodesByRef.put(ref, change);
            if (selector.test(change)) {
                selectedNode = change;
            }
            auxCandidates.addAll(change.getParents());
        }

        newNodes.forEach(auxCandidates::remove);

        for (Change change : (Set<Change>) auxCandidates) {
            Checks.check(change.isAux());
            auxNodes.put(change.getAuxId(), change);
        }

        // Counts every stored result, including the empty one from create.
        changeCount++;
    }

    // Numbers the nodes in list order, followed by their auxiliary parents.
    private static void assignIndices(List nodes, boolean resetLane) {
        // Every caller passes true, so lanes are cleared along with renumbering. For example, list
        // [A, B], where A has auxiliary parent X and B has auxiliary parents X and Y, gives A=0,
        // B=1, X=2, Y=3, with X counted once.
        int index = 0;
        List auxNodes = new ArrayList();
        for (Change change : (List<Change>) nodes) {
            change.setIndex(index++);
            if (resetLane) {
                change.resetLane();
            }
            for (Change parent : (List<Change>) change.getParents()) {
                if (parent.isAux() && !auxNodes.contains(parent)) {
                    auxNodes.add(parent);
                }
            }
        }

        for (Change change : (List<Change>) auxNodes) {
            change.setIndex(index++);
            if (resetLane) {
                change.resetLane();
            }
        }
    }

    private static void checkOrder(List nodes) {
        // Starts at Integer.MIN_VALUE, and each node's sort-key index must be strictly greater
        // than the one before it. Every parent must list the node as a child and have a larger
        // sort-key index, so parents come after their children. Indices 0, 1, 2 pass; 0, 2, 2
        // fails at the third node.
        long index = Integer.MIN_VALUE;
        for (Change change : (List<Change>) nodes) {
            int indexUsed = change.getSortKeyIndex();
            Checks.check(indexUsed > index);
            index = indexUsed;
            for (Change parent : (List<Change>) change.getParents()) {
                Checks.check(parent.getChildren().contains(change));
                Checks.check(parent.getSortKeyIndex() > indexUsed);
            }
        }
    }

    private static void reorder(
            @NotNull List nodes,
            @NotNull Ordering ordering,
            @NotNull SortOrder sortOrder,
            @Nullable FocusTarget focusTarget) {
        // The start node comes from findStart and may be null.
        LayoutGraph graph = LayoutGraph.create(nodes, sortOrder, findStart(nodes, focusTarget, ordering.getRootRef()));

        List reordered;
        // NATURAL uses NaturalOrderer; every other kind goes to Ordering.order.
        if (ordering.getKind() == OrderKind.NATURAL) {
            reordered = NaturalOrderer.order(graph);
        } else {
            reordered = Ordering.order(graph, ordering);
        }

        // The result must hold the same number of nodes. The more costly set comparison only runs
        // when debugging is enabled.
        Checks.check(nodes.size() == reordered.size());
        Checks.check(!Debugging.isEnabled() || new HashSet(nodes).equals(new HashSet(reordered)));

        // Contents are replaced in place, so the caller's list reference stays valid.
        // assignIndices then also numbers the auxiliary parents after the list and resets lanes.
        nodes.clear();
        nodes.addAll(reordered);
        for (int i = 0; i < nodes.size(); i++) {
            ((Change) nodes.get(i)).setIndex(i);
        }
        assignIndices(nodes, true);
    }

    private static @Nullable Change findStart(
            @NotNull List nodes,
            @Nullable FocusTarget focusTarget,
            @Nullable BranchRef rootRef) {
        // A root ref takes priority, and if no node carries it the result is null with no
        // fallback. Otherwise the focus target's node is used, falling back to the first marked
        // node. With no focus target, only the first marked node is used. No match gives null.
        if (rootRef != null) {
            return ((List<Change>) nodes).stream()
                    .filter(node -> Objects.equals(node.getRef(), rootRef))
                    .findFirst()
                    .orElse(null);
        } else if (focusTarget == null) {
            return findFirstMarked(nodes);
        } else {
            BranchRef focusRef = focusTarget.getRef();
            return ((List<Change>) nodes).stream()
                    .filter(node -> Objects.equals(node.getRef(), focusRef))
                    .findFirst()
                    .orElseGet(() -> findFirstMarked(nodes));
        }
    }

    private static @Nullable Change findFirstMarked(@NotNull List nodes) {
        return ((List<Change>) nodes).stream().filter(node -> node.isMarked()).findFirst().orElse(null);
    }

    // Removes valid stash groups from the list and returns them keyed by the commit they are based on.
    private static Repository groupStashes(List nodes) {
        // stashParents remembers the stash id of the first change seen for each stash ref. bySha
        // maps every ref, including those of auxiliary parents, to its change, so a base commit
        // can be found even when it is an auxiliary parent.
        Map currentStashes = new HashMap();
        Map stashParents = new HashMap();
        Map bySha = new HashMap();

        for (Change change : (List<Change>) nodes) {
            bySha.put(change.getRef(), change);
            for (Change parent : (List<Change>) change.getParents()) {
                if (parent.isAux()) {
                    bySha.put(parent.getRef(), parent);
                }
            }

            BranchRef stashRef = change.getStashRef();
            // Changes without a stash ref are not stash members and stay in the list untouched.
            if (stashRef == null) {
                continue;
            }

            BranchRef existingParent = (BranchRef) stashParents.get(stashRef);
            // A later change whose stash id differs from the recorded one is left out of the group
            // and stays in the list.
            if (existingParent != null && !Objects.equals(existingParent, change.getStashId())) {
                continue;
            }

            List stashList = (List) currentStashes.computeIfAbsent(stashRef, key -> new ArrayList());
            stashList.add(change);
            stashParents.put(stashRef, change.getStashId());
        }

        Repository result = Repository.create();
        Set folded = new HashSet();

        // A group is kept only if matchStashGroup finds a valid shape against its base commit. A
        // group of four is always rejected, and its changes stay in the list. The stored list
        // keeps collection order, not the permutation that matched.
        for (BranchRef key : (Set<BranchRef>) currentStashes.keySet()) {
            List stashNodes = (List) currentStashes.get(key);
            Change parent = (Change) bySha.get(stashParents.get(key));
            if (matchStashGroup(stashNodes, parent) == null) {
                log.d("Invalid stash nodes combination: " + stashNodes);
                continue;
            }
            // Keyed by the base commit's ref, which insertStashes looks up for each node.
            result.put(Checks.notNull(((Change) stashNodes.getFirst()).getStashId()), stashNodes);
            folded.addAll(stashNodes);
        }

        // Rebuilt in place, so the caller's list loses the folded changes while the others keep
        // their order.
        List allNodes = new ArrayList(nodes);
        nodes.clear();
        for (Change change : (List<Change>) allNodes) {
            if (!folded.contains(change)) {
                nodes.add(change);
            }
        }

        return result;
    }

    // Returns the stash nodes in an order that forms a valid stash structure, or null if there is none.
    private static @Nullable List matchStashGroup(List stashNodes, Change parent) {
        // Only groups of one, two or three changes can match. Every ordering of the group is
        // tried, and the first that fits is returned.
        if (stashNodes.size() == 1) {
            if (isParentChain((Change) stashNodes.getFirst(), parent)) {
                return stashNodes;
            }
        }
        if (stashNodes.size() == 2) {
            List[] permutations = new List[]{
                    Arrays.asList(stashNodes.getFirst(), stashNodes.get(1)),
                    Arrays.asList(stashNodes.get(1), stashNodes.getFirst())
            };
            for (List permutation : permutations) {
                if (isPairChain((Change) permutation.get(0), (Change) permutation.get(1), parent)) {
                    return permutation;
                }
            }
        }
        if (stashNodes.size() == 3) {
            List[] permutations = new List[]{
                    Arrays.asList(stashNodes.getFirst(), stashNodes.get(1), stashNodes.get(2)),
                    Arrays.asList(stashNodes.getFirst(), stashNodes.get(2), stashNodes.get(1)),
                    Arrays.asList(stashNodes.get(1), stashNodes.getFirst(), stashNodes.get(2)),
                    Arrays.asList(stashNodes.get(1), stashNodes.get(2), stashNodes.getFirst()),
                    Arrays.asList(stashNodes.get(2), stashNodes.getFirst(), stashNodes.get(1)),
                    Arrays.asList(stashNodes.get(2), stashNodes.get(1), stashNodes.getFirst())
            };
            for (List permutation : permutations) {
                if (isTripleChain((Change) permutation.get(0), (Change) permutation.get(1), (Change) permutation.get(2), parent)) {
                    return permutation;
                }
            }
        }
        return null;
    }

    private static boolean isParentChain(Change change, Change parent) {
        // A lone stash has no children and exactly one parent, the base.
        return change.getChildren().isEmpty()
                && change.getParents().equals(Collections.singletonList(parent));
    }

    private static boolean isPairChain(Change stash1, Change stash2, Change parent) {
        // A two-change stash: the top has no children and parents exactly [base, second] in that
        // order. The second's only child is the top, and its only parent is the base.
        return stash1.getChildren().isEmpty()
                && stash1.getParents().equals(Arrays.asList(parent, stash2))
                && stash2.getChildren().equals(Collections.singletonList(stash1))
                && stash2.getParents().equals(Collections.singletonList(parent));
    }

    private static boolean isTripleChain(Change stashTop, Change stashMid, Change stashLast, Change parent) {
        // A three-change stash: the top's parents are exactly [base, mid, last]. Mid and last each
        // have the top as their only child; mid's only parent is the base, and last has no
        // parents.
        return stashTop.getChildren().isEmpty()
                && stashTop.getParents().equals(Arrays.asList(parent, stashMid, stashLast))
                && stashMid.getChildren().equals(Collections.singletonList(stashTop))
                && stashMid.getParents().equals(Collections.singletonList(parent))
                && stashLast.getChildren().equals(Collections.singletonList(stashTop))
                && stashLast.getParents().isEmpty();
    }

    private static List extractStashNodes(List nodes) {
        List stash = new ArrayList();
        // A node without stash info must have a ref. A node with stash info may only have children
        // that also carry stash info and have no ref.
        for (Change node : (List<Change>) nodes) {
            if (node.getStashInfo() == null) {
                Checks.check(node.getRef() != null);
            } else {
                for (Change child : (List<Change>) node.getChildren()) {
                    Checks.check(child.getStashInfo() != null);
                    Checks.check(child.getRef() == null);
                }
                stash.add(node);
            }
        }

        // Returns an immutable empty list, for which insertNodes returns at once.
        if (stash.isEmpty()) {
            return Collections.emptyList();
        }

        // Stash nodes are removed while the rest keep their order. The removed nodes are returned
        // in their list order.
        List allNodes = new ArrayList(nodes);
        nodes.clear();
        for (Change change : (List<Change>) allNodes) {
            if (!stash.contains(change)) {
                nodes.add(change);
            }
        }

        return stash;
    }

    /**
     * When stashesOnTop is enabled, the stash nodes go to the top. Otherwise they go at
     * the lowest sort-key index among parents outside the inserted set, which is used directly as
     * the list position. With no such parent they go at index 0.
     */
    private static void insertNodes(@NotNull List toInsert, @NotNull List mainList) {
        if (toInsert.isEmpty()) {
            return;
        }

        if (stashesOnTop.isEnabled()) {
            mainList.addAll(0, toInsert);
        } else {
            // For example, with stash nodes S1 and S2, where S1 has no parents and S2's parents
            // are S1 and P, P's sort-key index 7 is taken; S1 is skipped because it is being
            // inserted. Both nodes go in at position 7.
            int index = Integer.MAX_VALUE;
            for (Change node : (List<Change>) toInsert) {
                for (Change parent : (List<Change>) node.getParents()) {
                    if (!toInsert.contains(parent)) {
                        index = Math.min(index, parent.getSortKeyIndex());
                    }
                }
            }
            if (index == Integer.MAX_VALUE) {
                index = 0;
            }
            mainList.addAll(index, toInsert);
        }
    }

    private static void insertStashes(List nodes, Repository stashByKey) {
        List allNodes = new ArrayList(nodes);
        nodes.clear();

        for (Change change : (List<Change>) allNodes) {
            BranchRef ref = change.getRef();
            // A change without a ref cannot be a stash base and passes through unchanged.
            if (ref == null) {
                nodes.add(change);
                continue;
            }

            // Several groups can share one base. They go before it with the highest first sort key
            // first, because the comparator negates the comparison, and each group is ordered by
            // orderMergeGroup.
            Set stashes = stashByKey.get(ref);
            if (stashes.size() > 0) {
                Comparator<List> comparator = (g1, g2) -> -Comparisons.compare(
                        ((Change) g1.getFirst()).getSortKey(),
                        ((Change) g2.get(0)).getSortKey());
                for (List group : (List<List>) Iterables.sorted(stashes, comparator)) {
                    nodes.addAll(orderMergeGroup(group));
                }
            }

            // The base commit follows its stash groups, which keeps parents after their children.
            nodes.add(change);
        }
    }

    private static Collection orderMergeGroup(List group) {
        Change multiParent = null;
        Change singleParent = null;
        Change noParent = null;

        // Classifies the group's changes by parent count: two or more, exactly one, or none. A
        // second change in any class means the group does not have the expected shape, and it is
        // returned untouched.
        for (Change change : (List<Change>) group) {
            if (change.getParents().size() >= 2) {
                if (multiParent != null) {
                    return group;
                }
                multiParent = change;
            } else if (change.getParents().size() == 1) {
                if (singleParent != null) {
                    return group;
                }
                singleParent = change;
            } else {
                if (noParent != null) {
                    return group;
                }
                noParent = change;
            }
        }

        // Reordering needs a multi-parent change whose parents include the single-parent change
        // and, if present, the parentless one; otherwise the original order stands.
        if (multiParent == null || singleParent == null
                || !multiParent.getParents().contains(singleParent)
                || noParent != null && !multiParent.getParents().contains(noParent)) {
            return group;
        }

        // For example, group [B, T, U], where T's parents are [base, B, U], B's parent is base and
        // U has none, becomes [T, B, U].
        List ordered = new ArrayList();
        ordered.add(multiParent);
        ordered.add(singleParent);
        if (noParent != null) {
            ordered.add(noParent);
        }
        return ordered;
    }
}
