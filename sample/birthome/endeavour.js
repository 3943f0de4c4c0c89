// Sample report resource: the sample design includes it by file name, and BirtHomeResourceLocator
// finds it in the resource folder.
function footerText() {
	return "Printed by the Endeavour reporting service";
}
