// Run by the reader after every page move, after getpoutertext.js (which defines
// getPOuterElements). setHightLight(i, color) gives the i-th element of that list the background
// colour (the paragraph being read aloud); setHightLight(-1, color) takes every such colour off.
function setHightLight(index, color) {
	if (index < 0) {
		var marked = document.querySelectorAll('[data-hightlight]');
		for (var i = 0; i < marked.length; i++) {
			marked[i].style.backgroundColor = marked[i].getAttribute('data-hightlight');
			marked[i].removeAttribute('data-hightlight');
		}
		return;
	}
	var el = getPOuterElements()[index];
	if (!el) {
		return;
	}
	if (!el.hasAttribute('data-hightlight')) {
		el.setAttribute('data-hightlight', el.style.backgroundColor);
	}
	el.style.backgroundColor = color;
}
