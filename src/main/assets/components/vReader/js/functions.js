// Page functions of the book reader's documents (wrapped in a <script> by ResourceCssJSConteiner).

// GoToAnc(name) scrolls to the anchor <a name="name"> or the element with that id, opening a closed
// old-style section (id vr2s<i>). GoToAnc(i, innerHTML) runs on a tap on a link inside old-style
// section i and lets the link go on.
function GoToAnc(name, innerHTML) {
	if (innerHTML !== undefined)
		return true;
	var anchors = document.getElementsByName(name);
	var target = anchors.length > 0 ? anchors[0] : document.getElementById(name);
	if (!target)
		return false;
	var body = document.getElementById(name);
	if (body && body.style.display == 'none')
		vr2x(String(name).substring(4));
	target.scrollIntoView(true);
	return false;
}

// Opens or closes old-style section i: its body vr2s<i> and its button image vr2i<i>.
function vr2x(i) {
	var body = document.getElementById('vr2s' + i);
	var button = document.getElementById('vr2i' + i);
	if (!body)
		return;
	var open = body.style.display == 'none';
	body.style.display = open ? 'block' : 'none';
	if (button)
		button.src = button.src.replace(open ? 'section_open_button' : 'section_close_button',
			open ? 'section_close_button' : 'section_open_button');
}

// A tap on an old-style section body asks the reader to toggle its bars (DocumentWEbViewClient
// takes "togglebars:" and leaves them as they are).
function toggleBars() {
	window.location.href = 'togglebars:';
}

// Pinch: the text size in pixels.
function setFontSize(n) {
	document.body.style.fontSize = n + 'px';
	var cells = document.getElementsByTagName('table');
	for (var i = 0; i < cells.length; i++)
		cells[i].style.fontSize = n + 'px';
}

var vr2Hits = [];

// Marks every occurrence of each word of term (any case) in the page's text; '' removes the marks.
function highlightSearchTerms(term) {
	for (var i = 0; i < vr2Hits.length; i++) {
		var mark = vr2Hits[i];
		mark.parentNode.replaceChild(document.createTextNode(mark.textContent), mark);
	}
	vr2Hits = [];
	document.body.normalize();
	var words = String(term).split(/\s+/).filter(function (w) { return w.length > 0; })
		.map(function (w) { return w.replace(/[.*+?^${}()|[\]\\]/g, '\\$&'); });
	if (words.length == 0)
		return 0;
	var pattern = new RegExp(words.join('|'), 'i');
	var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
	var nodes = [];
	while (walker.nextNode())
		nodes.push(walker.currentNode);
	for (var n = 0; n < nodes.length; n++) {
		var node = nodes[n];
		var match;
		while ((match = pattern.exec(node.nodeValue)) != null) {
			var hit = node.splitText(match.index);
			node = hit.splitText(match[0].length);
			var span = document.createElement('span');
			span.style.backgroundColor = 'yellow';
			span.appendChild(hit.cloneNode(true));
			hit.parentNode.replaceChild(span, hit);
			vr2Hits.push(span);
		}
	}
	return vr2Hits.length;
}

// Scrolls to hit i of the last highlightSearchTerms and marks it apart from the others.
function goToSearchHit(i) {
	for (var k = 0; k < vr2Hits.length; k++)
		vr2Hits[k].style.backgroundColor = k == i ? 'orange' : 'yellow';
	if (vr2Hits[i])
		vr2Hits[i].scrollIntoView(true);
}
