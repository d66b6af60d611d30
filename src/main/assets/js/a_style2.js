// Given to every chapter as its script, and run again after every page move followed by
// setWordslinkStyle(): the page's links take the text colour, so they stay readable on every
// reader background (day, night, coloured pages).
function setWordslinkStyle() {
	var links = document.getElementsByTagName('a');
	for (var i = 0; i < links.length; i++) {
		links[i].style.color = 'inherit';
	}
}
