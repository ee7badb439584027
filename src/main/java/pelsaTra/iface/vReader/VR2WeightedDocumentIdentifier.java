/*
 * Pairs a document id with a search weight and an optional quick-search title, sorting results by
 * weight while identifying them by id alone.
 */
package pelsaTra.iface.vReader;

public class VR2WeightedDocumentIdentifier implements Comparable<VR2WeightedDocumentIdentifier> {

    public Integer documentid;
    public Double weight;
    public String quickSearchTitle;

    public VR2WeightedDocumentIdentifier(Integer d, Double w)
    {
        documentid = d;
        weight = w;
    }

    public VR2WeightedDocumentIdentifier(Integer d, Double w, String title)
    {
        documentid = d;
        weight = w;
        quickSearchTitle = title;
    }

    @Override
	public boolean equals(Object o) {
		if(!(o instanceof VR2WeightedDocumentIdentifier))
			return false;
		VR2WeightedDocumentIdentifier rhs = (VR2WeightedDocumentIdentifier) o;
        // Equality looks only at documentid; weight and title are ignored.
        if(documentid.equals(rhs.documentid))
        {
            return true;
        }
        else
        {
            return false;
        }
	}

    @Override
    public int compareTo(VR2WeightedDocumentIdentifier another) {
        // The operands are swapped so higher weights sort first, for example 0.9 before 0.5; equal
        // weights fall back to ascending documentid.
        int tempWeight = another.weight.compareTo(weight);
        if(tempWeight == 0)
        {
            return documentid.compareTo(another.documentid);
        }
        else return tempWeight;
    }

    public String getQuickSearchTitle() {
        // The two-argument constructor leaves the title null, and that is reported as an empty
        // string.
        if(quickSearchTitle == null)
        {
            return "";
        }
        return quickSearchTitle;
    }
}
