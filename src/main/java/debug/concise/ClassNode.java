/*
 * Builds, for one OWL class expression, finite sets of structurally derived, more general
 * expressions (ancestors) and more specific expressions (offsprings). The expression is first put
 * into negation normal form and flattened by simplify. computeAncestors and computeOffsprings then
 * recurse through the expression's structure, mirroring each other: the ancestors of a complement
 * come from the offsprings of its operand, and the reverse. For intersections and unions,
 * makesAncestors and makesOffsprings enumerate combinations through the per-node scratch fields
 * nodesList, path and isConjunction. A Pellet reasoner keeps each result set free of logically
 * equivalent entries, and the static maxCardinality bounds the cardinalities that get enumerated.
 */
package debug.concise;

import com.clarkparsia.owlapiv3.OWL;
import com.clarkparsia.pellet.owlapiv3.PelletReasoner;

import java.util.HashSet;
import java.util.Set;

import org.semanticweb.owlapi.model.ClassExpressionType;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataExactCardinality;
import org.semanticweb.owlapi.model.OWLDataMaxCardinality;
import org.semanticweb.owlapi.model.OWLDataMinCardinality;
import org.semanticweb.owlapi.model.OWLDataPropertyExpression;
import org.semanticweb.owlapi.model.OWLObjectAllValuesFrom;
import org.semanticweb.owlapi.model.OWLObjectComplementOf;
import org.semanticweb.owlapi.model.OWLObjectExactCardinality;
import org.semanticweb.owlapi.model.OWLObjectHasValue;
import org.semanticweb.owlapi.model.OWLObjectMaxCardinality;
import org.semanticweb.owlapi.model.OWLObjectMinCardinality;
import org.semanticweb.owlapi.model.OWLObjectPropertyExpression;
import org.semanticweb.owlapi.model.OWLObjectSomeValuesFrom;

/**
 * Ordering follows the wrapped expression, but equality is object identity, since equals and
 * hashCode are not overridden here.
 */
public class ClassNode implements Comparable<ClassNode>
{
	/**
	 * Shared by every node: upper bound for the cardinalities generated when widening a max
	 * restriction or narrowing a min restriction. With the default 1, a max 0 restriction widens
	 * only to max 1.
	 */
	private static int maxCardinality = 1;

	/**
	 * Both stay null until computeAncestors or computeOffsprings runs. The getters hand out these
	 * live sets, and a parent node adds to a child's set.
	 */
	private Set<ClassNode> ancestors, offsprings;

	private OWLClassExpression expression;

	/**
	 * Scratch state for the combination recursion, where position k holds the choices for operand
	 * k and path[k] holds the current pick. computeAncestors and computeOffsprings rebuild this
	 * state before each use.
	 */
	private Set<ClassNode>[] nodesList;
	private ClassNode[] path;

	/**
	 * Tells the leaf of the recursion whether to join the picks with and or with or.
	 */
	private boolean isConjunction;


	/**
	 * These singletons are compared by identity in makesAncestors, makesOffsprings and
	 * logicalContains, so the top and bottom entries must be these exact objects.
	 */
	public static ClassNode OWLThing = new ClassNode(OWL.Thing);
	public static ClassNode OWLNothing = new ClassNode(OWL.Nothing);

	/**
	 * NNF pushes negations down to atoms before simplify runs. For example, not(A and Thing)
	 * becomes (not A) or Nothing, which simplifies to not A.
	 */
	public ClassNode(OWLClassExpression expr)
	{
		this.expression = simplify(expr.getNNF());
	}

	/**
	 * Recursively removes the neutral elements Thing and Nothing, flattens nested intersections
	 * and unions, and rewrites exact cardinalities as min-and-max pairs. Any type it does not
	 * handle is returned unchanged.
	 */
	public static OWLClassExpression simplify(OWLClassExpression nnf)
	{
		if(nnf.getClassExpressionType() == ClassExpressionType.OBJECT_INTERSECTION_OF)
		{
			Set<OWLClassExpression> conjuncts = nnf.asConjunctSet();
			Set<OWLClassExpression> newConjuncts = new HashSet<OWLClassExpression>();

			for(OWLClassExpression conjunct: conjuncts)
			{
				OWLClassExpression c = simplify(conjunct);

				// A single Nothing conjunct makes the whole intersection Nothing. Thing conjuncts
				// are simply dropped.
				if(c.isOWLNothing())
					return OWL.Nothing;
				else if(c.getClassExpressionType() == ClassExpressionType.OBJECT_INTERSECTION_OF)
				{
					for(OWLClassExpression cc: c.asConjunctSet())
						newConjuncts.add(cc);
				}
				else if(!c.isOWLThing())
					newConjuncts.add(c);
			}

			// With exactly one remaining conjunct, that conjunct is returned without a wrapper.
			// For example, A and Thing gives A.
			if(newConjuncts.size() == 1)
				for(OWLClassExpression c: newConjuncts)
					return c;
			else
				return OWL.and(newConjuncts);
		}
		else if(nnf.getClassExpressionType() == ClassExpressionType.OBJECT_UNION_OF)
		{
			Set<OWLClassExpression> disjuncts = nnf.asDisjunctSet();
			Set<OWLClassExpression> newDisjuncts = new HashSet<OWLClassExpression>();

			for(OWLClassExpression disjunct: disjuncts)
			{
				OWLClassExpression c = simplify(disjunct);

				// Dually, a Thing disjunct makes the whole union Thing, and Nothing disjuncts are
				// dropped.
				if(c.isOWLThing())
					return OWL.Thing;
				else if(c.getClassExpressionType() == ClassExpressionType.OBJECT_UNION_OF)
				{
					for(OWLClassExpression cc: c.asDisjunctSet())
						newDisjuncts.add(cc);
				}
				else if(!c.isOWLNothing())
					newDisjuncts.add(c);
			}

			if(newDisjuncts.size() == 1)
				for(OWLClassExpression c: newDisjuncts)
					return c;
			else
				return OWL.or(newDisjuncts);
		}
		else if(nnf.getClassExpressionType() == ClassExpressionType.OBJECT_ALL_VALUES_FROM)
		{
			OWLClassExpression c = simplify(((OWLObjectAllValuesFrom) nnf).getFiller());

			// A universal restriction on Thing holds for every individual.
			if(c.isOWLThing())
				return OWL.Thing;
			else
				return OWL.all(((OWLObjectAllValuesFrom) nnf).getProperty(), c);
		}
		else if(nnf.getClassExpressionType() == ClassExpressionType.OBJECT_SOME_VALUES_FROM)
		{
			OWLClassExpression c = simplify(((OWLObjectSomeValuesFrom) nnf).getFiller());

			// No successor can belong to Nothing, so an existential restriction on Nothing is
			// empty.
			if(c.isOWLNothing())
				return OWL.Nothing;
			else
				return OWL.some(((OWLObjectSomeValuesFrom) nnf).getProperty(), c);
		}

		else if(nnf.getClassExpressionType() == ClassExpressionType.OBJECT_MIN_CARDINALITY)
		{
			OWLClassExpression c = simplify(((OWLObjectMinCardinality) nnf).getFiller());

			if(c.isOWLNothing())
				return OWL.Nothing;
			else
				return OWL.min(((OWLObjectMinCardinality) nnf).getProperty(), ((OWLObjectMinCardinality) nnf).getCardinality(), c);
		}
		else if(nnf.getClassExpressionType() == ClassExpressionType.OBJECT_MAX_CARDINALITY)
		{
			OWLClassExpression c = simplify(((OWLObjectMaxCardinality) nnf).getFiller());

			// Counting successors in Nothing always yields zero, so any max restriction on Nothing
			// holds.
			if(c.isOWLNothing())
				return OWL.Thing;
			else
				return OWL.max(((OWLObjectMaxCardinality) nnf).getProperty(), ((OWLObjectMaxCardinality) nnf).getCardinality(), c);
		}
		else if(nnf.getClassExpressionType() == ClassExpressionType.OBJECT_EXACT_CARDINALITY)
		{
			OWLClassExpression c = simplify(((OWLObjectExactCardinality) nnf).getFiller());

			// The exact form is split into min and max so that the ancestor and offspring rules
			// for those two kinds apply to each half.
			if(c.isOWLNothing())
				return OWL.Nothing;
			else
				return OWL.and(OWL.min(((OWLObjectExactCardinality) nnf).getProperty(), ((OWLObjectExactCardinality) nnf).getCardinality(), c), OWL.max(((OWLObjectExactCardinality) nnf).getProperty(), ((OWLObjectExactCardinality) nnf).getCardinality(), c));
		}

		else if(nnf.getClassExpressionType() == ClassExpressionType.OBJECT_COMPLEMENT_OF)
		{
			// Only a negated Thing or Nothing is folded here. Any other complement falls through
			// to the final return unchanged.
			OWLClassExpression c = ((OWLObjectComplementOf) nnf).getOperand();

			if(c.isOWLThing())
				return OWL.Nothing;
			else if(c.isOWLNothing())
				return OWL.Thing;
		}
		else if(nnf.getClassExpressionType() == ClassExpressionType.DATA_EXACT_CARDINALITY)
		{
			return ((OWLDataExactCardinality) nnf).asIntersectionOfMinMax();
		}

		return nnf;
	}

	/**
	 * The set check first matches only the identical object, because ClassNode keeps identity
	 * equality. After that, each member costs up to two reasoner entailment checks.
	 */
	public static boolean logicalContains(Set<ClassNode> nodes, ClassNode node, PelletReasoner rs)
	{
		if(nodes.contains(node))
			return true;
		for(ClassNode n: nodes)
			if(node.logicalEquals(n.getExpression(), rs))
				return true;
		return false;
	}

	/**
	 * Equivalence means that subsumption is entailed in both directions.
	 */
	public boolean logicalEquals(OWLClassExpression c, PelletReasoner rs)
	{
		if(rs.isEntailed(OWL.subClassOf(c, this.expression)) && rs.isEntailed(OWL.subClassOf(this.expression, c)))
			return true;
		else
			return false;
	}

	/**
	 * The generated ancestors are built from the expression's syntax, and the reasoner is used
	 * only to drop logically equivalent duplicates. Types without a branch below, such as named
	 * classes, end up with Thing as their only ancestor.
	 */
	public void computeAncestors(PelletReasoner rs)
	{
		this.ancestors = new HashSet<ClassNode>();
		// Thing has no proper ancestors, so its set stays empty.
		if(this.expression.equals(OWL.Thing))
			return;
		this.ancestors.add(OWLThing);
		if(this.expression.getClassExpressionType() == ClassExpressionType.OBJECT_INTERSECTION_OF)
		{
			Set<OWLClassExpression> conjuncts = this.expression.asConjunctSet();
			this.nodesList = new Set[conjuncts.size()];
			int count = 0;
			for(OWLClassExpression conjunct: conjuncts)
			{
				ClassNode node = new ClassNode(conjunct);
				node.computeAncestors(rs);
				// The child's own ancestor set is reused, and the child itself is added to it, so
				// position k offers the conjunct plus everything above it.
				this.nodesList[count] = node.getAncestors();
				this.nodesList[count++].add(node);
			}
			this.path = new ClassNode[conjuncts.size()];
			this.isConjunction = true;
			// Starts the recursion at position 0. The combinations it builds are added to
			// ancestors.
			this.makesAncestors(0, rs);
		}
		else if(this.expression.getClassExpressionType() == ClassExpressionType.OBJECT_UNION_OF)
		{
			Set<OWLClassExpression> disjuncts = this.expression.asDisjunctSet();
			this.nodesList = new Set[disjuncts.size()];
			int count = 0;
			for(OWLClassExpression disjunct: disjuncts)
			{
				ClassNode node = new ClassNode(disjunct);
				node.computeAncestors(rs);
				this.nodesList[count] = node.getAncestors();
				this.nodesList[count++].add(node);
			}
			this.path = new ClassNode[disjuncts.size()];
			this.isConjunction = false;
			this.makesAncestors(0, rs);
		}
		else if(this.expression.getClassExpressionType() == ClassExpressionType.OBJECT_COMPLEMENT_OF)
		{
			// Negation reverses order, so the negations of the operand's offsprings are the
			// ancestors. The operand's Nothing offspring becomes not Nothing, which simplifies to
			// Thing and is skipped as already present.
			OWLClassExpression c = ((OWLObjectComplementOf) this.expression).getOperand();
			ClassNode node = new ClassNode(c);
			node.computeOffsprings(rs);
			for(ClassNode n: node.getOffsprings())
			{
				ClassNode nn = new ClassNode(OWL.not(n.getExpression()));
				if(!ClassNode.logicalContains(this.ancestors, nn, rs))
					this.ancestors.add(nn);
			}
		}
		else if(this.expression.getClassExpressionType() == ClassExpressionType.OBJECT_SOME_VALUES_FROM)
		{
			OWLObjectPropertyExpression op = ((OWLObjectSomeValuesFrom) this.expression).getProperty();
			OWLClassExpression c = ((OWLObjectSomeValuesFrom) this.expression).getFiller();

			ClassNode node = new ClassNode(c);
			node.computeAncestors(rs);
			// A more general filler gives a more general existential restriction, including
			// some(op, Thing).
			for(ClassNode n: node.getAncestors())
			{
				ClassNode nn = new ClassNode(OWL.some(op, n.getExpression()));

				if(!ClassNode.logicalContains(this.ancestors, nn, rs))
					this.ancestors.add(nn);
			}

			// When the filler is C1 and C2, some(op, C1 and C2) is below some(op, C1) and some(op,
			// C2). That conjunction and all of its ancestors are added as well.
			if(c.getClassExpressionType() == ClassExpressionType.OBJECT_INTERSECTION_OF)
			{
				Set<OWLClassExpression> operands = new HashSet<OWLClassExpression>();
				for(OWLClassExpression conjunct: c.asConjunctSet())
					operands.add(OWL.some(op, conjunct));
				node = new ClassNode(OWL.and(operands));
				node.computeAncestors(rs);
				if(!ClassNode.logicalContains(this.ancestors, node, rs))
					this.ancestors.add(node);

				for(ClassNode n: node.getAncestors())
					if(!ClassNode.logicalContains(this.ancestors, n, rs))
						this.ancestors.add(n);
			}
		}
		else if(this.expression.getClassExpressionType() == ClassExpressionType.OBJECT_ALL_VALUES_FROM)
		{
			OWLObjectPropertyExpression op = ((OWLObjectAllValuesFrom) this.expression).getProperty();
			OWLClassExpression c = ((OWLObjectAllValuesFrom) this.expression).getFiller();

			ClassNode node = new ClassNode(c);
			node.computeAncestors(rs);
			// Fillers equivalent to Thing are skipped, because all(op, Thing) is just Thing, which
			// is already present.
			for(ClassNode n: node.getAncestors())
				if(!ClassNode.OWLThing.logicalEquals(n.getExpression(), rs))
				{
					ClassNode nn = new ClassNode(OWL.all(op, n.getExpression()));
					if(!ClassNode.logicalContains(this.ancestors, nn, rs))
						this.ancestors.add(nn);
				}
		}

		else if(this.expression.getClassExpressionType() == ClassExpressionType.OBJECT_MIN_CARDINALITY)
		{
			OWLObjectPropertyExpression op = ((OWLObjectMinCardinality) this.expression).getProperty();
			int min = ((OWLObjectMinCardinality) this.expression).getCardinality();
			OWLClassExpression c = ((OWLObjectMinCardinality) this.expression).getFiller();

			// Asking for fewer successors is more general. For example, min 3 adds min 1 and min
			// 2, while min 0 is never produced.
			for(int i = 1; i < min; i++)
			{
				ClassNode node = new ClassNode(OWL.min(op, i, c));
				if(!ClassNode.logicalContains(this.ancestors, node, rs))
					this.ancestors.add(node);
			}

			// For each more general filler, every count from 1 through min is paired with it.
			if(!ClassNode.OWLThing.logicalEquals(c, rs))
			{
				ClassNode node = new ClassNode(c);
				node.computeAncestors(rs);
				for(ClassNode n: node.getAncestors())
					for(int i = 1; i <= min; i++)
					{
						ClassNode nn = new ClassNode(OWL.min(op, i, n.getExpression()));
						if(!ClassNode.logicalContains(this.ancestors, nn, rs))
							this.ancestors.add(nn);
					}
			}
		}
		else if(this.expression.getClassExpressionType() == ClassExpressionType.OBJECT_MAX_CARDINALITY)
		{
			OWLObjectPropertyExpression op = ((OWLObjectMaxCardinality) this.expression).getProperty();
			int max = ((OWLObjectMaxCardinality) this.expression).getCardinality();
			OWLClassExpression c = ((OWLObjectMaxCardinality) this.expression).getFiller();

			// Allowing more successors is more general. The loop runs only while the count stays
			// within maxCardinality, and it adds nothing once max reaches that bound.
			for(int i = max + 1; i <= maxCardinality; i++)
			{
				ClassNode node = new ClassNode(OWL.max(op, i, c));
				if(!ClassNode.logicalContains(this.ancestors, node, rs))
					this.ancestors.add(node);
			}

			if(!ClassNode.OWLThing.logicalEquals(c, rs))
			{
				ClassNode node = new ClassNode(c);
				node.computeOffsprings(rs);
				// A narrower filler counts fewer successors, so max(op, i, n) with n below c and i
				// at least max is more general.
				for(ClassNode n: node.getOffsprings())
					for(int i = max; i <= maxCardinality; i++)
					{
						ClassNode nn = new ClassNode(OWL.max(op, i, n.getExpression()));
						if(!ClassNode.logicalContains(this.ancestors, nn, rs))
							this.ancestors.add(nn);
					}
			}
		}
		else if(this.expression.getClassExpressionType() == ClassExpressionType.DATA_MIN_CARDINALITY)
		{
			OWLDataPropertyExpression dp = ((OWLDataMinCardinality) this.expression).getProperty();
			int min = ((OWLDataMinCardinality) this.expression).getCardinality();

			// Data cardinalities follow the same counting rules, but their data range filler is
			// kept unchanged.
			for(int i = 1; i < min; i++)
			{
				ClassNode node = new ClassNode(OWL.min(dp, i, ((OWLDataMinCardinality) this.expression).getFiller()));
				if(!ClassNode.logicalContains(this.ancestors, node, rs))
					this.ancestors.add(node);
			}
		}
		else if(this.expression.getClassExpressionType() == ClassExpressionType.DATA_MAX_CARDINALITY)
		{
			OWLDataPropertyExpression dp = ((OWLDataMaxCardinality) this.expression).getProperty();
			int max = ((OWLDataMaxCardinality) this.expression).getCardinality();

			for(int i = max + 1; i <= maxCardinality; i++)
			{
				ClassNode node = new ClassNode(OWL.max(dp, i, ((OWLDataMaxCardinality) this.expression).getFiller()));
				if(!ClassNode.logicalContains(this.ancestors, node, rs))
					this.ancestors.add(node);
			}
		}
		else if(this.expression.getClassExpressionType() == ClassExpressionType.OBJECT_HAS_VALUE)
		{
			// A fixed value for op implies at least one op successor, so some(op, Thing) is added.
			OWLObjectPropertyExpression op = ((OWLObjectHasValue) this.expression).getProperty();
			ClassNode node = new ClassNode(OWL.some(op, OWL.Thing));
			if(!ClassNode.logicalContains(this.ancestors, node, rs))
				this.ancestors.add(node);
		}
	}

	// Builds every combination of operand ancestors (one per position, Thing meaning "left out") and adds the result
	private void makesAncestors(int k, PelletReasoner rs)
	{
		// Leaf case: one pick for every operand has been made.
		if(k >= this.path.length)
		{
			Set<OWLClassExpression> operands = new HashSet<OWLClassExpression>();
			for(int i = 0; i < this.path.length; i++)
				if(!(this.isConjunction && this.path[i].equals(ClassNode.OWLThing)))
					operands.add(this.path[i].getExpression());

			OWLClassExpression c = this.isConjunction? OWL.and(operands) : OWL.or(operands);
			// The combination that rebuilds the expression itself is not its own ancestor. For
			// named A and B, the picks (Thing, B) and (A, Thing) give B and A, while (A, B) is
			// skipped.
			if(!this.expression.equals(c))
			{
				ClassNode node = new ClassNode(c);
				if(!ClassNode.logicalContains(this.ancestors, node, rs))
					this.ancestors.add(node);
			}
		}
		else
		{
			// Thing is tried first, as the "leave out" choice for this position.
			this.path[k] = ClassNode.OWLThing;
			this.makesAncestors(k + 1, rs);

			for(ClassNode node: this.nodesList[k])
			{
				// The child's set also holds the OWLThing singleton, which has already been tried
				// above. Skipping it avoids running the same combination twice.
				if(!node.equals(ClassNode.OWLThing))
				{
					this.path[k] = node;
					this.makesAncestors(k + 1, rs);
				}
			}
		}
	}

	/**
	 * The exact mirror of computeAncestors: it starts from Nothing, swaps ancestors and offsprings
	 * in the recursive calls, and reverses the cardinality directions.
	 */
	public void computeOffsprings(PelletReasoner rs)
	{
		this.offsprings = new HashSet<ClassNode>();
		// Nothing has no proper offsprings, so its set stays empty.
		if(this.expression.equals(OWL.Nothing))
			return;
		this.offsprings.add(OWLNothing);
		if(this.expression.getClassExpressionType() == ClassExpressionType.OBJECT_INTERSECTION_OF)
		{
			Set<OWLClassExpression> conjuncts = this.expression.asConjunctSet();
			this.nodesList = new Set[conjuncts.size()];
			int count = 0;
			for(OWLClassExpression conjunct: conjuncts)
			{
				ClassNode node = new ClassNode(conjunct);
				node.computeOffsprings(rs);
				this.nodesList[count] = node.getOffsprings();
				this.nodesList[count++].add(node);
			}
			this.path = new ClassNode[conjuncts.size()];

			this.isConjunction = true;
			this.makesOffsprings(0, rs);
		}
		else if(this.expression.getClassExpressionType() == ClassExpressionType.OBJECT_UNION_OF)
		{
			Set<OWLClassExpression> disjuncts = this.expression.asDisjunctSet();
			this.nodesList = new Set[disjuncts.size()];
			int count = 0;
			for(OWLClassExpression disjunct: disjuncts)
			{
				ClassNode node = new ClassNode(disjunct);
				node.computeOffsprings(rs);
				this.nodesList[count] = node.getOffsprings();
				this.nodesList[count++].add(node);
			}
			this.path = new ClassNode[disjuncts.size()];

			this.isConjunction = false;
			this.makesOffsprings(0, rs);
		}
		else if(this.expression.getClassExpressionType() == ClassExpressionType.OBJECT_COMPLEMENT_OF)
		{
			OWLClassExpression c = ((OWLObjectComplementOf) this.expression).getOperand();
			ClassNode node = new ClassNode(c);
			node.computeAncestors(rs);
			for(ClassNode n: node.getAncestors())
			{
				ClassNode nn = new ClassNode(OWL.not(n.getExpression()));
				if(!ClassNode.logicalContains(this.offsprings, nn, rs))
					this.offsprings.add(nn);
			}
		}
		else if(this.expression.getClassExpressionType() == ClassExpressionType.OBJECT_SOME_VALUES_FROM)
		{
			OWLObjectPropertyExpression op = ((OWLObjectSomeValuesFrom) this.expression).getProperty();
			OWLClassExpression c = ((OWLObjectSomeValuesFrom) this.expression).getFiller();

			ClassNode node = new ClassNode(c);
			node.computeOffsprings(rs);
			// Fillers equivalent to Nothing are skipped, because some(op, Nothing) is just
			// Nothing.
			for(ClassNode n: node.getOffsprings())
				if(!ClassNode.OWLNothing.logicalEquals(n.getExpression(), rs))
				{
					ClassNode nn = new ClassNode(OWL.some(op, n.getExpression()));

					if(!ClassNode.logicalContains(this.offsprings, nn, rs))
						this.offsprings.add(nn);
				}
		}
		else if(this.expression.getClassExpressionType() == ClassExpressionType.OBJECT_ALL_VALUES_FROM)
		{
			OWLObjectPropertyExpression op = ((OWLObjectAllValuesFrom) this.expression).getProperty();
			OWLClassExpression c = ((OWLObjectAllValuesFrom) this.expression).getFiller();

			ClassNode node = new ClassNode(c);
			node.computeOffsprings(rs);
			// Unlike the existential case, all(op, Nothing) is kept, since it is a real, non-empty
			// class.
			for(ClassNode n: node.getOffsprings())
			{
				ClassNode nn = new ClassNode(OWL.all(op, n.getExpression()));
				if(!ClassNode.logicalContains(this.offsprings, nn, rs))
					this.offsprings.add(nn);
			}

			// When the filler is C1 or C2, all(op, C1) and all(op, C2) is below all(op, C1 or C2).
			// That conjunction and its offsprings are added.
			if(c.getClassExpressionType() == ClassExpressionType.OBJECT_UNION_OF)
			{
				Set<OWLClassExpression> operands = new HashSet<OWLClassExpression>();
				for(OWLClassExpression disjunct: c.asDisjunctSet())
					operands.add(OWL.all(op, disjunct));
				node = new ClassNode(OWL.and(operands));
				node.computeOffsprings(rs);
				if(!ClassNode.logicalContains(this.offsprings, node, rs))
					this.offsprings.add(node);

				for(ClassNode n: node.getOffsprings())
					if(!ClassNode.logicalContains(this.offsprings, n, rs))
						this.offsprings.add(n);
			}
		}

		else if(this.expression.getClassExpressionType() == ClassExpressionType.OBJECT_MIN_CARDINALITY)
		{
			OWLObjectPropertyExpression op = ((OWLObjectMinCardinality) this.expression).getProperty();
			int min = ((OWLObjectMinCardinality) this.expression).getCardinality();
			OWLClassExpression c = ((OWLObjectMinCardinality) this.expression).getFiller();

			// Requiring more successors is more specific, up to maxCardinality. For example, with
			// the bound at 3, min 1 adds min 2 and min 3.
			for(int i = min + 1; i <= maxCardinality; i++)
			{
				ClassNode node = new ClassNode(OWL.min(op, i, c));
				if(!ClassNode.logicalContains(this.offsprings, node, rs))
					this.offsprings.add(node);
			}

			if(!ClassNode.OWLNothing.logicalEquals(c, rs))
			{
				ClassNode node = new ClassNode(c);
				node.computeOffsprings(rs);
				// Narrower fillers are paired with counts from min upward, because each of these
				// is below min(op, min, c).
				for(ClassNode n: node.getOffsprings())
					for(int i = min; i <= maxCardinality; i++)
					{
						ClassNode nn = new ClassNode(OWL.min(op, i, n.getExpression()));
						if(!ClassNode.logicalContains(this.offsprings, nn, rs))
							this.offsprings.add(nn);
					}
			}
		}
		else if(this.expression.getClassExpressionType() == ClassExpressionType.OBJECT_MAX_CARDINALITY)
		{
			OWLObjectPropertyExpression op = ((OWLObjectMaxCardinality) this.expression).getProperty();
			int max = ((OWLObjectMaxCardinality) this.expression).getCardinality();
			OWLClassExpression c = ((OWLObjectMaxCardinality) this.expression).getFiller();

			// Allowing fewer successors is more specific, down to max 0. For example, max 2 adds
			// max 0 and max 1.
			for(int i = 0; i < max; i++)
			{
				ClassNode node = new ClassNode(OWL.max(op, i, c));
				if(!ClassNode.logicalContains(this.offsprings, node, rs))
					this.offsprings.add(node);
			}

			if(!ClassNode.OWLNothing.logicalEquals(c, rs))
			{
				ClassNode node = new ClassNode(c);
				node.computeAncestors(rs);
				// A broader filler counts more successors, so max(op, i, n) with i at most max is
				// more specific.
				for(ClassNode n: node.getAncestors())
					for(int i = 0; i <= max; i++)
					{
						ClassNode nn = new ClassNode(OWL.max(op, i, n.getExpression()));
						if(!ClassNode.logicalContains(this.offsprings, nn, rs))
							this.offsprings.add(nn);
					}
			}
		}
		else if(this.expression.getClassExpressionType() == ClassExpressionType.DATA_MIN_CARDINALITY)
		{
			OWLDataPropertyExpression dp = ((OWLDataMinCardinality) this.expression).getProperty();
			int min = ((OWLDataMinCardinality) this.expression).getCardinality();

			for(int i = min + 1; i <= maxCardinality; i++)
			{
				ClassNode node = new ClassNode(OWL.min(dp, i, ((OWLDataMinCardinality) this.expression).getFiller()));
				if(!ClassNode.logicalContains(this.offsprings, node, rs))
					this.offsprings.add(node);
			}
		}
		else if(this.expression.getClassExpressionType() == ClassExpressionType.DATA_MAX_CARDINALITY)
		{
			OWLDataPropertyExpression dp = ((OWLDataMaxCardinality) this.expression).getProperty();
			int max = ((OWLDataMaxCardinality) this.expression).getCardinality();

			for(int i = 0; i < max; i++)
			{
				ClassNode node = new ClassNode(OWL.max(dp, i, ((OWLDataMaxCardinality) this.expression).getFiller()));
				if(!ClassNode.logicalContains(this.offsprings, node, rs))
					this.offsprings.add(node);
			}
		}
	}

	// Builds every combination of operand offsprings (one per position, Nothing as the bottom choice) and adds the result
	private void makesOffsprings(int k, PelletReasoner rs)
	{
		if(k >= this.path.length)
		{
			Set<OWLClassExpression> operands = new HashSet<OWLClassExpression>();
			for(int i = 0; i < this.path.length; i++)
				if(this.isConjunction || !this.path[i].equals(ClassNode.OWLNothing))
					operands.add(this.path[i].getExpression());

			OWLClassExpression c = this.isConjunction? OWL.and(operands) : OWL.or(operands);
			if(!this.expression.equals(c))
			{
				ClassNode node = new ClassNode(c);
				if(!ClassNode.logicalContains(this.offsprings, node, rs))
					this.offsprings.add(node);
			}
		}
		else
		{
			// Nothing is tried first. For disjunctions it acts as the "leave out" choice.
			this.path[k] = ClassNode.OWLNothing;
			this.makesOffsprings(k + 1, rs);

			for(ClassNode node: this.nodesList[k])
			{
				// The OWLNothing singleton in the child's set has already been tried, so it is
				// skipped here.
				if(!node.equals(ClassNode.OWLNothing))
				{
					this.path[k] = node;
					this.makesOffsprings(k + 1, rs);
				}
			}
		}
	}
	public OWLClassExpression getExpression()
	{
		return this.expression;
	}

	/**
	 * Returns null until computeAncestors has run.
	 */
	public Set<ClassNode> getAncestors()
	{
		return this.ancestors;
	}

	public Set<ClassNode> getOffsprings()
	{
		return this.offsprings;
	}

	/**
	 * Two distinct nodes wrapping equal expressions compare as 0, even though equals treats them
	 * as different.
	 */
	@Override
	public int compareTo(ClassNode node)
	{
		return this.expression.compareTo(node.getExpression());
	}

	/**
	 * Static and shared by all nodes, so it must be set before any sets are computed to affect
	 * them.
	 */
	public static void setMaxCardinality(int maxCardinality)
	{
		ClassNode.maxCardinality = maxCardinality;
	}

	public static int getMaxCardinality()
	{
		return ClassNode.maxCardinality;
	}
}
