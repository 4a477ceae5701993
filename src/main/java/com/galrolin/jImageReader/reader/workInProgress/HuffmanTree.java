/*
 * Builds a binary code tree one leaf at a time and can print it. Callers add leaves in order of
 * rising code length. addNode walks down from the head, taking a zero branch while it still has
 * room and otherwise a one branch. So each leaf lands at the leftmost free spot of its depth, and
 * the codes come out in counting order. Each Node keeps its parent, its two children and a flag
 * that is updated when a one child is attached; later walks use that flag to pass over full
 * subtrees.
 */
package com.galrolin.jImageReader.reader.workInProgress;

public class HuffmanTree {

    Node head;
    Node traversalNode;

    public HuffmanTree(){
        // The head starts flagged as a leaf; attaching its first child clears that flag.
        head = new Node();
        head.isLeaf = true;
        traversalNode = head;
    }

    public Node getHead() { return head; }

    /**
     * Descends level-1 steps, then attaches the new leaf as the first free child. A zero child is
     * entered only while it is a branch whose flag still says it has room. Example: two values of
     * length 2 and then one of length 3 get codes 00, 01 and 100. The second leaf fills the one
     * side of node 0, which clears that node's flag. The third walk therefore turns to the one
     * side of the head and creates nodes 1 and 10.
     */
    public void addNode(int level, int code)
    {
        Node curNode = head;
        for(int i = 0; i < level-1; i++)
        {
            if(curNode.zero() == null)
            {
                curNode.addZero(new Node());
                curNode = curNode.zero();
            }
            else if(!curNode.zero().isLeaf && curNode.zero().hasNonLeafChildren)
            {
                curNode = curNode.zero();
            }
            else if(curNode.one() == null)
            {
                curNode.addOne(new Node());
                curNode = curNode.one();
            }
            else
            {
                curNode = curNode.one();
            }
        }
        Node newNode = new Node();
        newNode.isLeaf = true;
        newNode.setValue(code);
        // The zero slot is filled first, so two leaves under one parent get codes ending in 0 and
        // then 1.
        if(curNode.zero() == null) curNode.addZero(newNode);
        else curNode.addOne(newNode);

    }
    /**
     * Prints to standard output, starting from the head's children and going down.
     */
    public void printTree()
    {
        Node node = head;
        if(node.zero() != null)
            printNode(node.zero());
        if(node.one() != null)
            printNode(node.one());
    }

    /**
     * Recurses depth first, zero side before one side; a branch with both children prints its own
     * line once before each descent.
     */
    public void printNode(Node node)
    {
        if(node.isLeaf)
        {
            System.out.println("Leaf node "+node.pathToMe()+" value: "+node.value + "\n");
        }
        else
        {
            if(node.zero() != null)
            {
                System.out.println("Branch node "+node.pathToMe() + " has non-leaf children? " + node.hasNonLeafChildren + "\n");
                printNode(node.zero());
            }
            if(node.one() != null)
            {
                System.out.println("Branch node "+node.pathToMe() + " has non-leaf children? " + node.hasNonLeafChildren + "\n");
                printNode(node.one());
            }
        }

    }

    public class Node{
        Node parent;
        boolean isLeaf;
        Node zero;
        Node one;
        int value;
        /**
         * Starts true and is recomputed only when a one child is attached, so a node with only a
         * zero child keeps true.
         */
        boolean hasNonLeafChildren = true;

       /**
        * Marks this node a branch but leaves every flag as it is.
        */
       public void addZero(Node newNode){
            zero = newNode;
            newNode.parent = this;
            this.isLeaf = false;
        }

       /**
        * Attaching the one child is where a node can become full, so the flags are updated here.
        */
       public void addOne(Node newNode){
            one = newNode;
            newNode.parent = this;
            this.isLeaf = false;
            setParentTraversalValues();
        }

       public void setValue(int value){
            this.value = value;
            isLeaf = true;
        }

       public Node zero(){return zero;}

       public Node one(){return one;}

       public String toString(){
            if(isLeaf) return "Leaf "+value;
            else {
                String toReturn = "";
                if(zero != null){ toReturn = " 0 ";}
                if(one != null) toReturn+= " 1 ";
                return toReturn;
            }
        }

        /**
         * Walks parent links, putting 0 or 1 in front for each step, then adds a space after every
         * fourth bit. A path 100110 gives "1001 10", a path of eight bits ends with a space, and
         * the head gives an empty string.
         */
        public String pathToMe()
        {
            String retVal = "";
            Node comparisonNode = this;
            while(comparisonNode.parent != null)
            {
                if(comparisonNode.parent.zero == comparisonNode) retVal = "0" + retVal;
                else if(comparisonNode.parent.one == comparisonNode) retVal = "1" + retVal;
                comparisonNode = comparisonNode.parent;
            }
            StringBuilder sb = new StringBuilder();
            int count = 0;
            for(char c : retVal.toCharArray())
            {
                sb.append(c);
                count++;
                if(count%4 == 0) sb.append(' ');
            }
            return sb.toString();
        }

        /**
         * Recomputes this node's flag. Once the node is full, clears the flag of each ancestor
         * reached through one links, stopping at the first zero link.
         */
        private void setParentTraversalValues()
        {
            hasNonLeafChildren = hasEmptyLeaves();
            Node comparisonNode = this;
            while(!hasNonLeafChildren && comparisonNode.parent != null)
            {
                if(comparisonNode.parent.one == comparisonNode)
                {
                    comparisonNode.parent.hasNonLeafChildren = false;
                    comparisonNode = comparisonNode.parent;
                }
                else{
                    break;
                }
            }
        }

        /**
         * Gives true when either child is missing and false when both are leaves. Otherwise it
         * asks both children, and a true from either makes it true.
         */
        private boolean hasEmptyLeaves()
        {
            if(one == null) return true;
            if(zero == null) return true;
            if(one.isLeaf && zero.isLeaf) return false;

            return ((one.hasEmptyLeaves()) || (zero.hasEmptyLeaves()));
        }

    }
}
