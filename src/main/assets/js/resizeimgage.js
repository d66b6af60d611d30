// Run by the reader after a page move (from the third chapter on), followed by
// window.control.toastMessage(getImagePosition()). It fits the page's images to the page width,
// and getImagePosition() returns, as a JSON array, one {left, top, title} per note image (a file
// named note_*) for the reader's tap-to-show-note markers: title is the note (the image's title
// or alt), left/top in CSS px (= dp). The reader places a 20 dp marker at (left + 20, top + 20.5),
// so each position is the image's place on screen less that offset.
(function() {
	var images = document.getElementsByTagName('img');
	for (var i = 0; i < images.length; i++) {
		images[i].style.maxWidth = '100%';
	}
})();

function getImagePosition() {
	var result = [];
	var images = document.getElementsByTagName('img');
	for (var i = 0; i < images.length; i++) {
		var img = images[i];
		var src = img.getAttribute('src') || '';
		var name = src.substring(src.lastIndexOf('/') + 1);
		if (name.indexOf('note_') != 0) {
			continue;
		}
		var rect = img.getBoundingClientRect();
		result.push({
			left: rect.left - 20,
			top: rect.top - 20.5,
			title: img.getAttribute('title') || img.getAttribute('alt') || ''
		});
	}
	return JSON.stringify(result);
}
