// Run by the reader after every page move. Sends the text of each outermost element that holds
// text (in page order) to window.control.showPOuterTextArr as a JSON array of strings; read aloud
// matches its lines against them. setHightLight (sethightlight.js) addresses the same list.
function getPOuterElements() {
	var list = [];
	var all = document.body ? document.body.getElementsByTagName('*') : [];
	for (var i = 0; i < all.length; i++) {
		var el = all[i];
		if (el.tagName == 'SCRIPT' || el.tagName == 'STYLE') {
			continue;
		}
		var hasText = false;
		for (var n = el.firstChild; n; n = n.nextSibling) {
			if (n.nodeType == 3 && n.nodeValue.replace(/\s+/g, '') != '') {
				hasText = true;
				break;
			}
		}
		if (!hasText) {
			continue;
		}
		var inner = false;
		for (var j = 0; j < list.length; j++) {
			if (list[j].contains(el)) {
				inner = true;
				break;
			}
		}
		if (!inner) {
			list.push(el);
		}
	}
	return list;
}

(function() {
	var list = getPOuterElements();
	var texts = [];
	for (var i = 0; i < list.length; i++) {
		texts.push(list[i].textContent);
	}
	window.control.showPOuterTextArr(JSON.stringify(texts));
})();
